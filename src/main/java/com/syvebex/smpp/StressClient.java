/*
 * Runnable that drives one SMPP transmitter session: run() binds once, then spreads bulkSize
 * submit tasks over a fixed pool of maxOutstanding threads that all share that session. It waits
 * for the pool to drain and then unbinds. All twelve settings are fixed through the constructor.
 * Failures leave this class only as lines in engine.log, written through WriteLog.
 */
package com.syvebex.smpp;

import com.syvebex.logs.WriteLog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jsmpp.bean.BindType;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.SMPPSession;

/**
 * Binds to the SMSC, submits bulkSize copies of one short message from sourceAddr to
 * destinationAddr, at most maxOutstanding at a time, then unbinds. A failed bind or send is
 * logged and run() returns normally.
 */
public class StressClient implements Runnable {

    private final int id;
    private final String host;
    private final int port;
    private final int bulkSize;
    private final String systemId;
    private final String password;
    private final String sourceAddr;
    private final String destinationAddr;
    private final long transactionTimer;
    private final int processorDegree;
    private final int maxOutstanding;
    private final String message;

    public StressClient(int id, String host, int port, int bulkSize, String systemId, String password,
            String sourceAddr, String destinationAddr, long transactionTimer, int processorDegree,
            int maxOutstanding, String message) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.bulkSize = bulkSize;
        this.systemId = systemId;
        this.password = password;
        this.sourceAddr = sourceAddr;
        this.destinationAddr = destinationAddr;
        this.transactionTimer = transactionTimer;
        this.processorDegree = processorDegree;
        this.maxOutstanding = maxOutstanding;
        this.message = message;
    }

    @Override
    public void run() {
        SMPPSession session = new SMPPSession();
        // jsmpp waits this many milliseconds for each response (bind_resp, submit_sm_resp) before
        // the call throws, so it bounds how long one send can block.
        session.setTransactionTimer(transactionTimer);
        // Sets how many jsmpp threads handle PDUs arriving from the SMSC on this session.
        session.setPduProcessorDegree(processorDegree);
        try {
            // BIND_TX binds as transmitter only; system type and address range are left null. A
            // wrong password or unreachable host throws here.
            session.connectAndBind(host, port, new BindParameter(BindType.BIND_TX, systemId, password, null,
                    TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, null));
        } catch (Exception e) {
            new WriteLog().write("StressClient " + id + " bind: " + e.getMessage());
            // Returning here means no pool is ever created, so no submit is attempted.
            return;
        }
        // The pool size caps how many submits are in flight at once; maxOutstanding must be at
        // least 1, since newFixedThreadPool throws IllegalArgumentException otherwise. With
        // bulkSize 10 and maxOutstanding 3, at most 3 submits run while 7 wait in the queue.
        ExecutorService senders = Executors.newFixedThreadPool(maxOutstanding);
        for (int i = 0; i < bulkSize; i++) {
            senders.execute(() -> {
                try {
                    // Service type, schedule and validity are null; protocol id 0, priority 1, no
                    // delivery receipt. getBytes with ISO_8859_1 turns any character outside that
                    // set into '?'.
                    session.submitShortMessage(null, TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, sourceAddr,
                            TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, destinationAddr, new ESMClass(),
                            (byte) 0, (byte) 1, null, null, new RegisteredDelivery(), (byte) 0,
                            new GeneralDataCoding(), (byte) 0, message.getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // One failed submit is logged and the other tasks still run.
                    new WriteLog().write("StressClient " + id + " send to " + destinationAddr + ": " + e.getMessage());
                }
            });
        }
        // shutdown accepts no new tasks but lets the queued ones finish; without it
        // awaitTermination would never return.
        senders.shutdown();
        try {
            // each submit ends within the transaction timer, so this wait ends too
            senders.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it; the session is still unbound
            // below.
            Thread.currentThread().interrupt();
        }
        session.unbindAndClose();
    }
}
