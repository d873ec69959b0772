/*
 * Probes an SMPP server once, during construction, by binding as a transceiver with the given
 * credentials, keeping the string that connectAndBind returns, and then unbinding and closing.
 * getConnection exposes that stored string.
 */
package com.syvebex.smpptest;

import java.io.IOException;

import org.jsmpp.bean.BindType;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.SMPPSession;

public class SMPPTest {

    private String host;
    private String userName;
    private String password;
    private int port;
    SMPPSession smppSession;

    private String connectionTest;

    public SMPPTest(String host, String userName, String password, int port) {
        this.host = host;
        this.userName = userName;
        this.password = password;
        this.port = port;

        // This is a transceiver bind with unknown TON and NPI, no address range, and "any" as the
        // system type.
        BindParameter b_param = new BindParameter(
                BindType.BIND_TRX,
                userName,
                password,
                "any",
                TypeOfNumber.UNKNOWN,
                NumberingPlanIndicator.UNKNOWN,
                null);

        smppSession = new SMPPSession();
        try {
            connectionTest = smppSession.connectAndBind(host, port, b_param);
            // The session is already closed when the constructor returns, so the package-visible
            // smppSession field holds only a closed session.
            smppSession.unbindAndClose();
        } catch (IOException e) {
            // a failed bind leaves connectionTest null
        }
    }

    public String getConnection() {
        return connectionTest;
    }

}
