/*
 * Represents web service errors as a two-row string table: the header row {"ERROR", "ID"} and a
 * row {message, numeric id as text}. An instance can be built from an id and message or parsed
 * from such a table, and getErrorResponse builds the table again.
 */
package com.bravoria.pjc.usecase;

public class WebServiceErrorHandler {
    public static int ERROR_HTTPS_ONLY;

    private int m_errorId;
    private String m_errorMessage;

    /**
     * The header is compared ignoring case, so {"error","id"} also matches. The array must have at
     * least two cells in its first row.
     */
    public static boolean isErrorResponse(String[][] response) {
        if (response[0][0].equalsIgnoreCase("ERROR") &&
            response[0][1].equalsIgnoreCase("ID")) {
            return true;
        } else {
            return false;
        }
    }

    public WebServiceErrorHandler(int errorId, String errorMessage) {
        m_errorId = errorId;
        m_errorMessage = errorMessage;
    }
    
    public WebServiceErrorHandler(String[][] response) throws Exception {
        if (!isErrorResponse(response)) {
            throw new Exception("Invalid response format.  This is not an error response.");
        } else {
            // For {{"ERROR","ID"},{"Denied","42"}} this gives id 42 and message "Denied". An id
            // that is not a number makes parseInt throw NumberFormatException.
            m_errorId = Integer.parseInt(response[1][1]);
            m_errorMessage = response[1][0];
        }
    }

    public String[][] getErrorResponse() {
        return new String[][] {{"ERROR", "ID"}, {m_errorMessage, String.valueOf(m_errorId)}};
    }
    
    public int getErrorId() {
        return m_errorId;
    }
    
    public String getErrorMessage() {
        return m_errorMessage;
    }
}
