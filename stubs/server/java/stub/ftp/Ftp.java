/*
 * Stands in for the product's FTP log sink (LogUploader's FTPHost/FTPPort): Apache FtpServer on
 * 127.0.0.1:28021 with one user (the brand's FTPUserName/FTPPassWord) whose home is a local folder
 * where the uploaded log files land. Passive data connections are opened on 127.0.0.1.
 * Run: java stub.ftp.Ftp [port] [dir] [user] [password]
 */
package stub.ftp;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Ftp {

    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 28021;

    private final FtpServer server;

    public Ftp(int port, File dir, String user, String password) throws Exception {
        dir.mkdirs();
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(HOST);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(port);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(dir.getAbsolutePath());
        u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(u);
        FtpServerFactory f = new FtpServerFactory();
        f.addListener("default", listener.createListener());
        f.setUserManager(users);
        server = f.createServer();
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "target/ftp");
        final Ftp ftp = new Ftp(port, dir, args.length > 2 ? args[2] : "ftpuser", args.length > 3 ? args[3] : "ftppass");
        ftp.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                ftp.stop();
            }
        });
        System.out.println("ftp listening on " + HOST + ":" + port + " (files " + dir.getAbsolutePath() + ")");
    }
}
