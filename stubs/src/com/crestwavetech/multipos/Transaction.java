/*
 * Fields are set only within this package; rrn, authCode, cardNumber and expiryDate start empty,
 * the rest null.
 */
package com.crestwavetech.multipos;

import java.util.Date;

/** Stand-in for the MultiPos driver's transaction: the pinpad's answer to one request. */
public class Transaction {

    Result result;
    String code;
    String responseCode;
    String message;
    String rrn = "";
    String authCode = "";
    String cardNumber = "";
    String expiryDate = "";
    String terminalId;
    String ofdHash;
    String slip;
    Date dateTime;

    Transaction() {
    }

    public Result getResult() {
        return result;
    }

    public String getCode() {
        return code;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public String getRrn() {
        return rrn;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getOfdHash() {
        return ofdHash;
    }

    public String getSlip() {
        return slip;
    }

    public Date getDateTime() {
        return dateTime;
    }
}
