package com.taldetia.college;

import com.taldetia.college.backend.Backend;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric, its host: the backend stand-in on 127.0.0.1 unless the
 * setting college.baseUrl names a server, then StartApp (the manifest's launcher activity until
 * the next screen shows). Argument: the PNG to write.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("college.baseUrl") == null) {
            System.setProperty("college.baseUrl", Backend.get().baseUrl());
        }
        if (args.length > 0) {
            System.setProperty("college.screenshot", args[0]);
        }
        Result[] result = new Result[1];
        // a daemon thread, so that Robolectric's threads end with the run
        Thread thread = new Thread(() -> result[0] = JUnitCore.runClasses(StartApp.class));
        thread.setDaemon(true);
        thread.start();
        thread.join();
        result[0].getFailures().forEach(f -> System.out.println("[start] " + f.getTrace()));
        System.exit(result[0].wasSuccessful() ? 0 : 1);
    }
}
