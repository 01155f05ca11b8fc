package fi.weldevel.scicomp.gitFs;

import io.vertx.core.json.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ResponseBuilder {

	
	/*
     * Error responses from exceptions will look like the following so the user can better understand the error.
     * They will include Error (with Exception Message) and the full StackTrace
     */
    public static JsonObject errorResponse(Exception e) {
		// The stack trace is captured as text so it can go in the JSON under "Trace", which
		// handleRequest logs on failure.
		StringWriter sw = new StringWriter();
    	e.printStackTrace(new PrintWriter(sw));
        // "Error" holds getMessage(), which can be null for exceptions created without a message.
        return new JsonObject().put("success", false).put("Error",e.getMessage()).put("Trace", sw.toString());
	}
}
