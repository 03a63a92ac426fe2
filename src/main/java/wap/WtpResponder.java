package wap;

import java.util.Hashtable;

/**
 * WTP layer of the WAP server (port 9201): takes the Invoke, Ack and Abort
 * PDUs, hands the WSP part of an Invoke to the SessionManager and sends
 * its replies as WTP Results, retransmitted until the client acknowledges.
 */
final class WtpResponder implements PduHandler
{
  /** Milliseconds between two sendings of an unacknowledged Result. */
  static int retryInterval = 3000;

  private WapServer server;

  private SessionManager sessions;

  private Hashtable<Integer, Transaction> transactions;

  WtpResponder( WapServer server, SessionManager sessions )
  {
    this.server = server;
    this.sessions = sessions;
    this.transactions = new Hashtable<Integer, Transaction>( 10 );
  }

  public final void handlePdu( WspRequest request )
  {
    // Bits 3 to 6 of the first octet hold the PDU type; 1, 3 and 4 are handled below.
    int type = (request.buffer[0] >> 3) & 0x0F;
    Integer tid = new Integer( transactionId( request ) );
    Transaction transaction;

    switch (type)
    {
      case 1:
        // DEBUG
        DebugUtil.log( this, "WTP Invoke, TID " + tid );

        // Only an Invoke with the retransmission bit and a known TID counts as a repeat; any other
        // Invoke starts a new transaction under that TID.
        if ((request.buffer[0] & 0x01) != 0 && (transaction = transactions.get( tid )) != null)
        {
          // Retransmitted Invoke: send the Result again if there is one
          if (transaction.response != null)
          {
            server.send( transaction.response.toPacket() );
          }
          return;
        }

        transaction = new Transaction();
        transaction.transactionId = tid.intValue();
        transaction.request = request;
        transactions.put( tid, transaction );
        sessions.handleInvoke( request );
        break;

      case 3:
        // DEBUG
        DebugUtil.log( this, "WTP Ack, TID " + tid );

        // Marking it acknowledged ends the retransmit loop in handleResult at its next wakeup.
        if ((transaction = transactions.remove( tid )) != null)
        {
          transaction.acknowledged = true;
        }
        sessions.handleConfirm( request );
        break;

      case 4:
        // DEBUG
        DebugUtil.log( this, "WTP Abort, TID " + tid );

        if ((transaction = transactions.remove( tid )) != null)
        {
          transaction.acknowledged = true;
        }
        break;

      default:
        // DEBUG
        DebugUtil.log( this, "WTP PDU type " + type + " ignored" );
    }
  }

  /**
   * Sends a WSP reply as the Result of the transaction of its request.
   */
  final void handleResult( WspResponse response )
  {
    WspRequest request = response.request;
    Integer tid = new Integer( transactionId( request ) );

    // Result PDU, GTR and TTR set; the responder's TID has the high bit set
    response.data[0] = 0x16;
    // Example: request octets 0x01 0x02 give 0x81 0x02 in the Result.
    response.data[1] = (byte) (request.buffer[1] | 0x80);
    response.data[2] = request.buffer[2];

    Transaction transaction = transactions.get( tid );
    if (transaction == null)
    {
      transaction = new Transaction();
      transaction.transactionId = tid.intValue();
      transaction.request = request;
      transactions.put( tid, transaction );
    }
    transaction.response = response;

    server.send( response.toPacket() );

    // Retransmit until acknowledged or out of retries
    try
    {
      // Post-decrement: with retries at n, the Result is resent at most n times after the first
      // sending.
      while (transaction.retries-- > 0)
      {
        Thread.sleep( retryInterval );
        if (transaction.acknowledged)
        {
          return;
        }

        // DEBUG
        DebugUtil.log( this, "Retransmitting Result, TID " + tid );
        // Every resend carries the retransmission bit.
        response.data[0] |= 0x01;
        server.send( response.toPacket() );
      }
    }
    catch (InterruptedException ex)
    {
    }
    // Reached when retries run out or the sleep is interrupted; an acknowledged transaction was
    // already removed by the Ack or Abort case.
    transactions.remove( tid );
  }

  private static int transactionId( WspRequest request )
  {
    // 15-bit TID without the direction bit: octets 0x81 0x02 give 0x0102, that is 258.
    return ((request.buffer[1] & 0x7F) << 8) | (request.buffer[2] & 0xFF);
  }
}
