/*
 * Contract for checking a signature against its signed data.
 */
package com.sylevia.firstbase.billing.security;

public interface ISignatureValidator {
    boolean validate(String signedData, String signature);
}
