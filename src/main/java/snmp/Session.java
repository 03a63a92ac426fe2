/*
 * Owns a UDP socket and the target configuration for SNMP exchanges with an agent. Get and set
 * requests are wrapped in a Message and handed to a RequestDispatcher; RequestTask drives
 * setPacket, sendPacket and receive. setValues instead sends synchronously and retries over
 * config.timeouts. config.community is overwritten before each request. Listeners and the
 * UpsPoller callback receive progress and completion.
 */
package snmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import ups.UpsOidTable;

// In questa classe avviene la comunicazione Snmp con agenti Snmp nella rete
public final class Session {

    private DatagramSocket socket;
    public SnmpTarget config;
    private byte[] buffer;
    private DatagramPacket packet = null;
    /**
     * Handlers that RequestTask notifies on each reply, timeout or error.
     */
    public Vector<PduHandler> listeners = new Vector<PduHandler>();
    private RequestDispatcher dispatcher;
    private UpsPoller callback;
    /**
     * Set false for the length of walk, so RequestTask skips notifyIdle while walk is still
     * queueing requests.
     */
    public boolean running = true;

    // costruttore
    public Session(SnmpTarget config, UpsPoller callback) throws SocketException {
        this.config = config;
        this.callback = callback;
        socket = new DatagramSocket();
        buffer = new byte[config.maxSize];
        dispatcher = new RequestDispatcher(this, config);
    }

    // sostituzione della configurazione e del socket con uno nuovo
    public final void reconfigure(SnmpTarget newConfig) throws SocketException {
        config = newConfig;
        // A fresh socket and dispatcher let the session be used again after shutdown closed the
        // old ones.
        socket = new DatagramSocket();
        dispatcher = new RequestDispatcher(this, config);
    }

    public Session(DatagramSocket socket, SnmpTarget config, byte[] buffer, DatagramPacket packet) {
        this.socket = socket;
        this.config = config;
        this.buffer = buffer;
        this.packet = packet;
    }

    // preparazione del pacchetto da inviare
    public final void setPacket(byte[] data) {

        // One packet is kept and resent unchanged on each retry; its address and port come from
        // the current config.
        packet = new DatagramPacket(data, data.length, config.address, config.port);
    }

    // invio pacchetto
    public final void sendPacket() throws IOException {socket.send(packet);}

    // ricezione del pacchetto dall'agente
    public final Message receive(int timeout) throws IOException, SnmpProtocolException {

        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        // setSoTimeout makes socket.receive throw SocketTimeoutException, an IOException, after
        // timeout ms, which callers treat as a cue to retransmit.
        socket.setSoTimeout(timeout);
        socket.receive(datagram);
        datagram.getData();

        // Only the received length is decoded, because the shared buffer may still hold bytes from
        // a longer earlier datagram.
        ByteArrayInputStream stream = new ByteArrayInputStream(datagram.getData(), 0, datagram.getLength());
        Asn1Value ber = Asn1Value.decode(stream);
        return Message.fromBer(ber);
    }

    // invia la richiesta e attende una risposta con lo stesso requestId
    private Pdu sendRequest(Pdu request) throws IOException, SnmpProtocolException {

        Message message = new Message(config.community, request);
        setPacket(message.toBer().toBytes());

        for (int i = 0; i < config.timeouts.length; i++) {
            sendPacket();
            try {
                Message response = receive(config.timeouts[i]);

                // A reply with another requestId ends the exchange with null instead of waiting
                // for the matching one.
                if (response.pdu.requestId != request.requestId) {
                    return null;
                }
                return response.pdu;
            }
            catch (IOException e) {
                //ritrasmissione
            }
        }
        return null;
    }


    //metodo usato per inviare un PDU con gli indici precedentemente definiti
    public final VarBind[] setValues(Vector<Object> oids, String community) throws IOException, SnmpProtocolException, SnmpErrorException {
        // A null community falls back to the write community; either way the choice stays in
        // config for later requests.
        if (community == null)
            config.community = Community.writeCommunity;
        else
            config.community = community;


        // 163 is the SNMP SetRequest PDU tag (0xA3); sendGetRequest uses 160 (0xA0), the
        // GetRequest tag.
        Pdu request = new Pdu(163);

        request.addVarBinds(oids);

        Pdu response;
        if ((response = sendRequest(request)) == null) {
            return null;
        }
        else if (response.errorStatus != 0 || response.errorIndex != 0) {
            throw new SnmpErrorException(response);
        }
        else {
            return response.getVarBinds();
        }
    }

    //metodo usato per inviare una REQUEST GET
    public final void sendGetRequest(Vector<Object> oids) {
        this.config.community = Community.readCommunity;

        Pdu pdu = new Pdu(160);
        pdu.addVarBinds(oids);

        Message message = new Message(this.config.community, pdu);
        dispatcher.dispatch(message);
    }

    //metodo usato per inviare una REQUEST SET
    public final void sendSetRequest(Vector<Object> oids, String community) {
        this.config.community = Community.writeCommunity;

        Pdu pdu = new Pdu(163);  //setrequest
        pdu.addVarBinds(oids);

        Message message = new Message(this.config.community, pdu);
        dispatcher.dispatch(message);
    }

    // true from shutdown until reconfigure opens a new socket
    public final boolean isClosed() {return socket.isClosed();}

    // spegnimento del handler e del socket
    public final synchronized void shutdown() {
        RequestDispatcher current = dispatcher;
        System.out.println("DESTROY!!!");
        // shutdownNow interrupts running tasks, and closing the socket makes a blocked receive
        // fail, so workers can end within the five-second wait.
        current.executor.shutdownNow();
        socket.close();
        notifyIdle();

        try {
            dispatcher.executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    //SEZIONE DI WALK //

    public final void walk(String startName, String endName) {
        // Each step only queues an asynchronous get, so the loop can finish before replies arrive;
        // running becomes true again when it ends.
        running = false;
        String currentOid = UpsOidTable.oidForName(startName);
        String endOid = UpsOidTable.oidForName(endName);

        // The end OID itself is never requested, so the range includes the start and excludes the
        // end.
        while(!currentOid.equals(endOid)) {
            Vector oids = new Vector();
            oids.addElement(new VarBind(new ObjectId(currentOid)));

            try {
                this.sendGetRequest(oids);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            currentOid = UpsOidTable.nextOidForOid(currentOid);
        }

        running = true;
    }

    // notifica al CallBack dell'handling delle richieste
    public final void notifyPending(int pending) {
        callback.updateLoadPercent(pending);
    }

    public final void notifyIdle() {
        callback.acknowledge();
    }
}
