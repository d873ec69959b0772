/*
 * Stand-in for an SMSC, for trying and testing the engine where no real SMSC can be had.
 * A small SMPP server on jsmpp's server classes: it accepts a bind only with the system id and
 * password it is given, answers each submit_sm with a new message id and prints one line per
 * message. jsmpp itself answers enquire_link and unbind. It runs until stopped.
 *
 * Start: java -cp "target/lib/*" stubs/SmscStub.java PORT SYSTEM_ID PASSWORD
 */

import java.nio.charset.StandardCharsets;

import org.jsmpp.SMPPConstant;
import org.jsmpp.bean.*;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.*;
import org.jsmpp.util.RandomMessageIDGenerator;

public class SmscStub implements ServerMessageReceiverListener {

    private final RandomMessageIDGenerator messageIds = new RandomMessageIDGenerator();

    public static void main(String[] args) throws Exception {
        String systemId = args[1];
        String password = args[2];
        try (SMPPServerSessionListener listener = new SMPPServerSessionListener(Integer.parseInt(args[0]))) {
            listener.setMessageReceiverListener(new SmscStub());
            System.out.println("SMSC stand-in listening on port " + listener.getPort());
            while (true) {
                SMPPServerSession session = listener.accept();
                new Thread(() -> {
                    try {
                        BindRequest bind = session.waitForBind(5000);
                        if (systemId.equals(bind.getSystemId()) && password.equals(bind.getPassword())) {
                            bind.accept(systemId);
                        } else {
                            bind.reject(SMPPConstant.STAT_ESME_RINVPASWD);
                        }
                    } catch (Exception e) {
                        System.out.println("bind failed: " + e.getMessage());
                        session.close();
                    }
                }).start();
            }
        }
    }

    @Override
    public SubmitSmResult onAcceptSubmitSm(SubmitSm submitSm, SMPPServerSession source) {
        System.out.println("SMS from " + submitSm.getSourceAddr() + " to " + submitSm.getDestAddress() + ": "
                + new String(submitSm.getShortMessage(), StandardCharsets.ISO_8859_1));
        return new SubmitSmResult(messageIds.newMessageId(), new OptionalParameter[0]);
    }

    private static ProcessRequestException unsupported() {
        return new ProcessRequestException("not supported", SMPPConstant.STAT_ESME_RINVCMDID);
    }

    @Override
    public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti submitMulti, SMPPServerSession source)
            throws ProcessRequestException {
        // A real SMSC may serve submit_multi. Here it, like each request type below, is answered
        // with an invalid-command error.
        throw unsupported();
    }

    @Override
    public QuerySmResult onAcceptQuerySm(QuerySm querySm, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    @Override
    public void onAcceptReplaceSm(ReplaceSm replaceSm, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    @Override
    public void onAcceptCancelSm(CancelSm cancelSm, SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    @Override
    public BroadcastSmResult onAcceptBroadcastSm(BroadcastSm broadcastSm, SMPPServerSession source)
            throws ProcessRequestException {
        throw unsupported();
    }

    @Override
    public void onAcceptCancelBroadcastSm(CancelBroadcastSm cancelBroadcastSm, SMPPServerSession source)
            throws ProcessRequestException {
        throw unsupported();
    }

    @Override
    public QueryBroadcastSmResult onAcceptQueryBroadcastSm(QueryBroadcastSm queryBroadcastSm,
            SMPPServerSession source) throws ProcessRequestException {
        throw unsupported();
    }

    @Override
    public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) throws ProcessRequestException {
        throw unsupported();
    }
}
