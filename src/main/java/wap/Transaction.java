/*
 * Holder for a transaction's id, retries, acknowledgement, request and response.
 */
package wap;

final class Transaction
{
  public Transaction()
  {
  }

  public int transactionId = -1;

  public byte retries = 16;

  public boolean acknowledged;

  public WspRequest request;

  public WspResponse response;
}
