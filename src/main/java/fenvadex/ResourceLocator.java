package fenvadex;

import java.net.URL;

public class ResourceLocator {
   public static URL getResourceFromClass(Class<?> type, String name) {
      return getResourceFromPackage(type.getClassLoader(), type.getPackage(), name);
   }

   public static URL getResourceFromPackage(ClassLoader loader, Package pkg, String name) {
      return getResourceFromPath(loader, pkg.getName(), name);
   }

   public static URL getResourceFromPath(ClassLoader loader, String packageName, String name) {
      String path = toPackagePath(packageName) + name;
      // Class loader paths have no leading slash
      if (path.startsWith("/")) {
         path = path.substring(1);
      }

      return loader.getResource(path);
   }

   private static String packagePathOf(Class<?> type) {
      return packagePathOf(type.getPackage());
   }

   private static String packagePathOf(Package pkg) {
      return toPackagePath(pkg.getName());
   }

   // Turns a dotted package name into a slash-separated path ending with "/"
   private static String toPackagePath(String packageName) {
      String path = packageName.replaceAll("\\.", "/");
      return path.endsWith("/") ? path : path + "/";
   }
}
