package snmp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class RequestDispatcher {

    private Session server;
    private SnmpTarget target;
    
    ExecutorService executor = Executors.newFixedThreadPool(1);

    public RequestDispatcher(Session server, SnmpTarget target) {
        System.out.println("COLLEGATO A: "+target.address);
        this.target = target;
        this.server = server;
    }
    
    public final void dispatch(Message2 message){
        System.out.println("AGGIUNTA RICHIESTA!");
        if(executor.isShutdown()) executor = Executors.newFixedThreadPool(1);
        executor.execute(new RequestTask(server, message, target, (ThreadPoolExecutor) executor));
    }
    
}
