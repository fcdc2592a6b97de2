/*
 * Orders pinged ICE servers fastest first.
 */
package com.jalnevo.qmsdk.common;

import java.util.Comparator;

/**
 * Sorts pinged ICE servers by measured connect time, fastest first; Integer.compare avoids
 * subtraction overflow.
 */
public class IceServerComparator implements Comparator<PingIceServerBean> {
    @Override
    public int compare(PingIceServerBean a, PingIceServerBean b) {
        return Integer.compare(a.getTime(), b.getTime());
    }
}
