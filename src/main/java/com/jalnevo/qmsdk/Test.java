/*
 * Checks whether a name is in a list built once from the comma-separated string "test,ok"; main
 * prints the result for "ok", which is true.
 */
package com.jalnevo.qmsdk;

import java.util.ArrayList;
import java.util.List;

public class Test {
    static List<String> oeminfoList = null;
    /**
     * The list is built on first use and kept; contains is an exact, case-sensitive match, so "OK"
     * returns false.
     */
    private static boolean judgeFunction(String function)
    {
        if(oeminfoList==null)
        {
            oeminfoList =new ArrayList<String> ();
            String[] array = ("test" + "," + "ok").split(",");
            for (int i = 0; i < array.length; i++) {
                oeminfoList.add(array[i]);
            }
        }
        return oeminfoList.contains(function);
    }

    public static void main(String[] args) {
        System.out.println(judgeFunction("ok"));
    }

}
