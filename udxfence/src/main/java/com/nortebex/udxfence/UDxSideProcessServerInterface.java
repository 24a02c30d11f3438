package com.nortebex.udxfence;

import com.nortebex.sdk.ServerInterface;

/**
 * Server interface for use by UDxSideProcess.
 * 
 */
public class UDxSideProcessServerInterface extends ServerInterface {

  /**
   * Passes user messages to the UDxLogger, prefixed with "[UserMessage] ". This function
   * overrides the vlog function in the sdk's server interface.
   *
   * @param msg    the message to log
   *
   */
  @Override
  protected void vlog(String msg) {
    // The prefix marks user-supplied text within the UDxLogger output; a null msg is written as
    // the text "null".
    StringBuilder msgBuilder = new StringBuilder();
    msgBuilder.append("[UserMessage] ").append(msg);
    UDxLogger.getInstance().writeLog("%s", msgBuilder.toString());
  }
}
