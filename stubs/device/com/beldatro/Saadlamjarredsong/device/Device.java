// Stand-in for a phone a person uses: runs one screen of the app in a Robolectric sandbox (through JUnit) with
// the content server started, performs typed commands (the arguments after the screen name, else one per line
// from standard input) and prints the screen after each. Usage: ./device Audio405505 [command ...]
package com.beldatro.Saadlamjarredsong.device;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class Device
{
    public static void main(String[] args)
    {
        if ( args.length == 0 )
        {
            System.out.println("usage: ./device Audio405505|Audio405514|Audio405519 [command ...]\ncommands: tap ID, menu ID, row N, hold N, "
                    + "pick GROUP, seek PERCENT, ok, cancel, dismiss, allow, deny, wait [MS], back, leave, return, show, quit");
            return;
        }
        // The sandbox loads its own copy of this class: the arguments go through a system property
        System.setProperty("device.args", String.join("\n", args));
        for ( Failure failure : JUnitCore.runClasses(Session.class).getFailures() )
            System.out.println("device failed: " + failure.getTrace());
        System.exit(0);
    }

    // The sandboxed part (a name surefire does not take for a test)
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = Phone.Dialogs.class)
    public static class Session
    {
        @Test
        public void use() throws Exception
        {
            ContentServer server = new ContentServer(Phone.CONTENT, 32);
            try
            {
                server.start();
            }
            catch ( java.net.BindException e )
            {
                System.out.println("content server: port " + ContentServer.PORT + " is taken, using the server already there");
            }
            String[] args = System.getProperty("device.args").split("\n");
            try
            {
                Phone phone = Phone.start(Class.forName("com.beldatro.Saadlamjarredsong." + args[0]).asSubclass(Activity.class));
                System.out.println(phone.show());
                List<String> commands = Arrays.asList(args).subList(1, args.length);
                BufferedReader in = commands.isEmpty() ? new BufferedReader(new InputStreamReader(System.in)) : null;
                for ( int i = 0; ; i++ )
                {
                    String line = ( in != null ) ? in.readLine() : i < commands.size() ? commands.get(i) : null;
                    if ( line == null )
                        break;
                    System.out.println("> " + line);
                    try
                    {
                        if ( !phone.run(line) )
                            break;
                        System.out.println(phone.show());
                    }
                    catch ( Throwable e )
                    {
                        System.out.println("error: " + e);
                        Throwable cause = e;
                        while ( cause.getCause() != null )
                            cause = cause.getCause();
                        if ( cause != e )
                            System.out.println("caused by: " + cause);
                        for ( StackTraceElement frame : Arrays.copyOf(cause.getStackTrace(), Math.min(5, cause.getStackTrace().length)) )
                            System.out.println("    at " + frame);
                    }
                }
                phone.quit();
            }
            finally
            {
                server.stop();
            }
        }
    }
}
