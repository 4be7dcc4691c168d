/*
 * Serializable per-envelope income funding state: starting amount, balance, envelope type, old and
 * new amounts, and chosen method.
 */
package com.soltario.envelopes;

import java.io.Serializable;

public class EnvelopeAction implements Serializable {
  public double oldAmount;
  public double newAmount;
  public Income.EnvelopeMethod method = Income.EnvelopeMethod.NO_CHANGE;
  public double amount;
  public double balance;
  public final String type;
  
  public EnvelopeAction(double amount, double bal, String type) {
    this.amount = amount;
    this.balance = bal;
    this.type = type;
  }
}
