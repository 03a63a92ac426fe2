package snmp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class RequestDispatcher {

    private Session server;
    private SnmpTarget target;
    
    /**
     * A single worker runs requests one at a time, in the order they were dispatched.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    public RequestDispatcher(Session server, SnmpTarget target) {
        System.out.println("COLLEGATO A: "+target.address);
        this.target = target;
        this.server = server;
    }
    
    public final void dispatch(Message message){
        System.out.println("AGGIUNTA RICHIESTA!");
        // A shut-down executor is replaced so later messages still run; the cast below holds
        // because newFixedThreadPool returns a ThreadPoolExecutor.
        if(executor.isShutdown()) executor = Executors.newFixedThreadPool(1);
        // Each task gets its own copy of the target, holding the community this message was sent
        // with, since the session changes the shared one for the next GET or SET.
        SnmpTarget sent = new SnmpTarget(target.address, target.port);
        sent.community = target.community;
        executor.execute(new RequestTask(server, message, sent, (ThreadPoolExecutor) executor));
    }
    
}
