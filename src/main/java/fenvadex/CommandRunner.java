package fenvadex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class CommandRunner {
   String run(String command) throws IOException, InterruptedException {
      Process process = Runtime.getRuntime().exec(command);
      // Read before waiting: a child whose output fills the pipe would never end
      String output = readOutput(process);
      process.waitFor();
      return output;
   }

   String runWithTimeout(String command, long timeout, TimeUnit unit) throws IOException, InterruptedException {
      Process process = Runtime.getRuntime().exec(command);
      FutureTask<String> output = new FutureTask<>(() -> readOutput(process));
      new Thread(output, "CommandRunner output").start();
      if (!process.waitFor(timeout, unit)) {
         process.destroyForcibly();
      }
      try {
         return output.get();
      } catch (ExecutionException e) {
         throw new IOException(e.getCause());
      }
   }

   static String readOutput(Process process) throws IOException {
      try (InputStream input = process.getInputStream()) {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[32];

         int read;
         while ((read = input.read(buffer, 0, buffer.length)) >= 0) {
            output.write(buffer, 0, read);
         }

         return output.toString();
      }
   }
}
