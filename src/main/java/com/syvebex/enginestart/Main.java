package com.syvebex.enginestart;

/**
 * Starts one pass of the engine in the working directory; the process ends when the pool threads do.
 */
public class Main {

    public static void main(String[] args) {
        SMSEngine engine = new SMSEngine();
        engine.updatePluginStatus();
        engine.getArrayObejct();
    }
}
