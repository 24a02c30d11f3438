package com.nortebex.udxfence;

/**
 * Exception thrown when a received message type is not recognized.
 */
public class UnrecognizedMsgTypeException extends Exception {
  /**
   * Package-private: only code in com.nortebex.udxfence can construct this exception.
   */
  UnrecognizedMsgTypeException(String msg) {
    super(msg);
  }
}
