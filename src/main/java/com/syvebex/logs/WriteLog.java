package com.syvebex.logs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * Appends one dated line per call to engine.log in the working directory, beside sqlite.db.
 */
public class WriteLog {

    public void write(String message) {
        synchronized (WriteLog.class) {
            try (PrintWriter out = new PrintWriter(new FileWriter("engine.log", true))) {
                out.println(LocalDateTime.now() + " " + message);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
