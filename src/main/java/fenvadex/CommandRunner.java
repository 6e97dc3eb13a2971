package fenvadex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class CommandRunner {
   String run(String command) throws IOException, InterruptedException {
      Process process = Runtime.getRuntime().exec(command);
      process.waitFor();
      return readOutput(process);
   }

   String runWithTimeout(String command, long timeout, TimeUnit unit) throws IOException, InterruptedException {
      Process process = Runtime.getRuntime().exec(command);
      process.waitFor(timeout, unit);
      return readOutput(process);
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
