package fi.weldevel.scicomp.gitFs;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

/**
 * Example caller: deploys a gitProviderVerticle on the folder given as first argument, sends each
 * line of standard input as a JSON request and prints the reply, or the failure code and message.
 */
public class GitProviderExample {

	public static void main(String[] args) throws Exception {
		Vertx vertx = Vertx.vertx();
		// Waits for the deployment, so the first request already finds a consumer at
		// "gitProvider".
		vertx.deployVerticle(new gitProviderVerticle("gitProvider", args[0])).toCompletionStage().toCompletableFuture().get();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			if (line.isBlank()) {
				continue;
			}
			try {
				// Each non-blank line must be a JSON object; any other text throws out of main.
				Message<Object> reply = vertx.eventBus().request("gitProvider", new JsonObject(line)).toCompletionStage().toCompletableFuture().get();
				System.out.println(reply.body());
			} catch (ExecutionException e) {
				// Event bus request failures, including timeouts and no-handler cases, come as a
				// ReplyException inside the ExecutionException.
				ReplyException failure = (ReplyException) e.getCause();
				System.out.println("Failed " + failure.failureCode() + ": " + failure.getMessage());
			}
		}
		vertx.close();
	}
}
