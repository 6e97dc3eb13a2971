package fenvadex;

import java.util.List;

public class ListJoiner {
   public static String join(List<String> items, String separator) {
      StringBuilder builder = new StringBuilder();
      boolean first = true;

      for (String item : items) {
         if (first) {
            first = false;
         } else {
            builder.append(separator);
         }

         builder.append(item);
      }

      return builder.toString();
   }
}
