package snmp;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;
import ups.UpsOidTable;

// Effettua una richiesta dato un target
public final class RequestTask implements Runnable {

    private Message message;
    private Session session;
    private SnmpTarget target;
    private ThreadPoolExecutor executor;

    public RequestTask(Session session, Message message, SnmpTarget target, ThreadPoolExecutor executor) {
        this.message = message;
        this.target = target;
        this.session = session;
        this.executor = executor;
    }

    /**
     * One pass sends the message once per configured timeout and stops at the first answer, agent
     * error or exhausted retries; every ending path notifies the listeners, except unexpected
     * exceptions.
     */
    public final void run() {

        byte[] data = message.toBer().toBytes();
        session.setPacket(data);

        // per ogni timeout effettua un invio e attende la risposta
        for (int i = 0; i < session.config.timeouts.length; i++) {

            try {
                session.sendPacket();
                System.out.println("Send " + i + " di " + session.config.timeouts.length);
                try {
                    Message response;
                    // A nonzero errorStatus or errorIndex is an agent error (tooBig and genErr come
                    // with index 0); the reply must carry at least one varbind whose first part is
                    // an ObjectId.
                    if ((response = session.receive(session.config.timeouts[i])).pdu.errorStatus != 0
                            || response.pdu.errorIndex != 0) {
                        Asn1Value[] parts = response.pdu.getVarBinds()[0].getParts();
                        Asn1Value oid = parts[0];
                        int[] components = ((ObjectId) oid.value).components;
                        // Rebuilds the dotted OID text, e.g. components {1,3,6} become "1.3.6", to
                        // look up its table name.
                        String s = components[0] + "";
                        for (int j = 1; j < components.length; j++) {
                            s = s + "." + components[j];
                        }
                        System.out.println(UpsOidTable.nameForOid(s));
                        throw new SnmpErrorException(response.pdu);
                    }
                    notifyReceived(response);
                    return;
                } catch (IOException e) {
                    // nessuna risposta: ritrasmissione al timeout successivo
                    if (i == session.config.timeouts.length - 1) {
                        // Only the last timeout gives up; earlier IOExceptions fall through to the
                        // next send.
                        notifyTimeout(message);
                        return;
                    }
                }
            } catch (SnmpErrorException e) {
                System.out.println("error");
                notifyError(e.errorStatus, e.errorIndex);
                return;
            } catch (NoRouteToHostException e) {
                System.out.println("Rete asssente!");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException err) {
                }
                notifyError(255, 255);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    // notifica ai listener il messaggio inviato rimasto senza risposta
    private void notifyTimeout(Message sent) {

        Iterator iterator = session.listeners.iterator();

        while (iterator.hasNext()) {
            PduHandler handler;
            (handler = (PduHandler) iterator.next()).handleTimeout(sent, target.address);
        }
        adjustWorkers();
    }

    // notifica al listener l'errore avvenuto
    private void notifyError(int errorStatus, int errorIndex) {

        Iterator iterator = session.listeners.iterator();

        while (iterator.hasNext()) {
            PduHandler handler;
            (handler = (PduHandler) iterator.next()).handleError(errorStatus, errorIndex, target.address);
        }

        adjustWorkers();
    }

    // notifica al listener che la risposta è stata ricevuta
    private void notifyReceived(Message response) {

        Iterator iterator = session.listeners.iterator();

        while (iterator.hasNext()) {
            PduHandler handler;
            (handler = (PduHandler) iterator.next()).handleMessage(response, target);
        }

        adjustWorkers();
    }

    // controlla lo stato dei thread, se sono completati o in attesa
    private void adjustWorkers() {
        // The task counts itself as not yet completed, so the minus one excludes it; e.g. 5
        // submitted and 3 done leaves 1 other pending.
        session.notifyPending((int) (executor.getTaskCount() - executor.getCompletedTaskCount() - 1L));
        // Idle is signalled only when this is the last unfinished task and no walk is in progress.
        if (executor.getTaskCount() - executor.getCompletedTaskCount() == 1L && session.running) {
            session.notifyIdle();
        }
    }
}
