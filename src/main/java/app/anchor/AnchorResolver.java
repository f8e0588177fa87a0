/*
 * Resolves classes, fields and methods named by keys in a JSON manifest, loading them reflectively
 * through one class loader and caching each success. A find call first maps its key through the
 * current profile's mountMap, checks the matching cache, then reads the manifest entry and hands
 * it to the static resolve helpers. Those helpers turn JVM type descriptors into Class objects,
 * check field types and method return types exactly, and return a ResolveResult carrying a status
 * code. Find callers never see an exception: failures are logged once per distinct message through
 * reportFailure, and the find method returns null.
 */
package app.anchor;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.anchors.AnchorsConfig;
import app.anchors.ResolvedProfile;
import app.result.ResolveResult;

import org.json.JSONObject;

public final class AnchorResolver {
   public final String name;
   public final long version;
   public final JSONObject manifest;
   public final ClassLoader classLoader;
   public final AnchorsConfig logger;
   public final Object lock = new Object();
   /**
    * Maps a lookup key, after profile remapping, to a resolved and already accessible Method; only
    * successes are stored, so a failed key is retried on every call.
    */
   public final ConcurrentHashMap methodCache = new ConcurrentHashMap();
   /**
    * Keyed like methodCache, but holds Class objects taken from the manifest's classes section.
    */
   public final ConcurrentHashMap classCache = new ConcurrentHashMap();
   public final ConcurrentHashMap fieldCache = new ConcurrentHashMap();
   /** Keys that failed to resolve under the active profile; cleared with the other caches. */
   public final ConcurrentHashMap missCache = new ConcurrentHashMap();
   /**
    * Holds the full failure messages already logged; the whole message is the dedupe key, so one
    * anchor can still log several different failures.
    */
   public final ConcurrentHashMap.KeySetView reportedFailures = ConcurrentHashMap.newKeySet();
   /**
    * Profile whose mountMap redirects keys; each find method reads this volatile field once into a
    * local, so one call sees a single profile, and null turns remapping off.
    */
   public volatile ResolvedProfile config;

   public AnchorResolver(String name, long version, JSONObject manifest, ClassLoader classLoader, AnchorsConfig logger) {
      this.name = name;
      this.version = version;
      this.manifest = manifest;
      this.classLoader = classLoader;
      this.logger = logger;
   }

   /**
    * Formats a log line for reason codes 1 to 8, e.g. ("feed", 3, "load(I)V", a
    * NoSuchMethodException) gives "anchor feed method not found: load(I)V
    * [java.lang.NoSuchMethodException]".
    */
   public static String buildMessage(String anchor, int reason, String detail, Throwable error) {
      StringBuilder builder = new StringBuilder("anchor ");
      builder.append(anchor);
      builder.append(' ');
      switch (reason) {
         case 1:
            builder.append("missing key");
            break;
         case 2:
            builder.append("class not found");
            break;
         case 3:
            builder.append("method not found");
            break;
         case 4:
            builder.append("field not found");
            break;
         case 5:
            builder.append("signature mismatch");
            break;
         case 6:
            builder.append("return type mismatch");
            break;
         case 7:
            builder.append("field type mismatch");
            break;
         case 8:
            builder.append("resolve error");
            break;
         default:
            // Any other code throws a NullPointerException, which reportFailure catches, so such a
            // failure is not logged.
            throw null;
      }

      // A null or empty detail adds nothing, not even the colon separator.
      if (detail != null && !detail.isEmpty()) {
         builder.append(": ");
         builder.append(detail);
      }

      // Only the exception's class name is appended, never its message or stack trace.
      if (error != null) {
         builder.append(" [");
         builder.append(error.getClass().getName());
         builder.append(']');
      }

      return builder.toString();
   }

   // Parses the parameter list of a JVM method descriptor, e.g. "(I[Ljava/lang/String;)V".
   public static Class[] parseParameterTypes(ClassLoader loader, String signature) {
      if (signature != null && signature.startsWith("(")) {
         int close = signature.indexOf(41);
         if (close > 0) {
            String params = signature.substring(1, close);
            ArrayList types = new ArrayList();

            // Each pass consumes one parameter, meaning its array prefixes and then one base type;
            // the loop's own increment steps past the base type's last character.
            for(int index = 0; index < params.length(); ++index) {
               int dimensions = 0;

               // Counts leading '[' characters, so "[[I" gives two dimensions over int.
               while(index < params.length() && params.charAt(index) == '[') {
                  ++dimensions;
                  ++index;
               }

               // Array markers at the very end with no element type are malformed.
               if (index >= params.length()) {
                  StringBuilder message = new StringBuilder("bad signature: ");
                  message.append(signature);
                  throw new IllegalArgumentException(message.toString());
               }

               char type = params.charAt(index);
               Class typeClass;
               if (type != 'F') {
                  if (type != 'L') {
                     if (type != 'S') {
                        // 'V' is accepted here so that parseReturnType can reuse this parser for
                        // void return types.
                        if (type != 'V') {
                           if (type != 'Z') {
                              if (type != 'I') {
                                 if (type != 'J') {
                                    switch (type) {
                                       case 'B':
                                          typeClass = Byte.TYPE;
                                          break;
                                       case 'C':
                                          typeClass = Character.TYPE;
                                          break;
                                       case 'D':
                                          typeClass = Double.TYPE;
                                          break;
                                       default:
                                          StringBuilder message = new StringBuilder("bad signature: ");
                                          message.append(signature);
                                          throw new IllegalArgumentException(message.toString());
                                    }
                                 } else {
                                    typeClass = Long.TYPE;
                                 }
                              } else {
                                 typeClass = Integer.TYPE;
                              }
                           } else {
                              typeClass = Boolean.TYPE;
                           }
                        } else {
                           typeClass = Void.TYPE;
                        }
                     } else {
                        typeClass = Short.TYPE;
                     }
                  } else {
                     // An object type runs from 'L' to the next ';' after it; a missing terminator
                     // is malformed.
                     int end = params.indexOf(59, index);
                     if (end < 0) {
                        StringBuilder message = new StringBuilder("bad signature: ");
                        message.append(signature);
                        throw new IllegalArgumentException(message.toString());
                     }

                     // Descriptors use slashes, so java/lang/String becomes java.lang.String for
                     // Class.forName.
                     String className = params.substring(index + 1, end).replace('/', '.');

                     lookup: {
                        try {
                           // initialize=false loads the class without running its static
                           // initializers.
                           typeClass = Class.forName(className, false, loader);
                           break lookup;
                        } catch (ClassNotFoundException e) {
                           StringBuilder message = new StringBuilder("class not found: ");
                           message.append(className);
                           throw new IllegalArgumentException(message.toString(), e);
                        }
                     }

                     // Moves to the ';' so the loop increment lands on the next parameter.
                     index = end;
                  }
               } else {
                  typeClass = Float.TYPE;
               }

               // Wraps the base type once per dimension by taking the class of an empty array, so
               // int with two dimensions becomes int[][].
               for(int d = 0; d < dimensions; ++d) {
                  typeClass = Array.newInstance(typeClass, 0).getClass();
               }

               types.add(typeClass);
            }

            // Example: "(I[Ljava/lang/String;)V" yields [int, String[]], while "()V" yields an
            // empty array.
            return (Class[])types.toArray(new Class[0]);
         } else {
            StringBuilder message = new StringBuilder("bad signature: ");
            message.append(signature);
            throw new IllegalArgumentException(message.toString());
         }
      } else {
         StringBuilder message = new StringBuilder("bad signature: ");
         message.append(signature);
         throw new IllegalArgumentException(message.toString());
      }
   }

   /**
    * Reuses the parameter parser by rewrapping the text after the parameter list, e.g. "(I)Z"
    * becomes "(Z)V" and returns boolean; only the first type after the list is used.
    */
   public static Class parseReturnType(ClassLoader loader, String signature) {
      if (signature != null && signature.startsWith("(")) {
         int close = signature.indexOf(41);
         // A signature with nothing after its parameter list has no return type and is rejected.
         if (close >= 0 && close + 1 < signature.length()) {
            StringBuilder descriptor = new StringBuilder("(");
            descriptor.append(signature.substring(close + 1));
            descriptor.append(")V");
            return parseParameterTypes(loader, descriptor.toString())[0];
         } else {
            StringBuilder message = new StringBuilder("bad signature: ");
            message.append(signature);
            throw new IllegalArgumentException(message.toString());
         }
      } else {
         StringBuilder message = new StringBuilder("bad signature: ");
         message.append(signature);
         throw new IllegalArgumentException(message.toString());
      }
   }

   /**
    * Parses a single field descriptor the same way, e.g. "Ljava/lang/String;" becomes
    * "(Ljava/lang/String;)V" and returns String; text starting with a parenthesis is a method
    * signature and is rejected.
    */
   public static Class parseTypeDescriptor(ClassLoader loader, String descriptor) {
      if (descriptor != null && !descriptor.isEmpty() && !descriptor.startsWith("(")) {
         StringBuilder signature = new StringBuilder("(");
         signature.append(descriptor);
         signature.append(")V");
         return parseParameterTypes(loader, signature.toString())[0];
      } else {
         StringBuilder message = new StringBuilder("bad type descriptor: ");
         message.append(descriptor);
         throw new IllegalArgumentException(message.toString());
      }
   }

   /**
    * Status codes mirror buildMessage: 0 for success, 1 for an empty name, 2 when the class is not
    * found and 8 for any other error; every failure is also reported.
    */
   public static ResolveResult resolveClass(AnchorResolver resolver, ClassLoader loader, String anchor, String className) {
      if (className != null && !className.isEmpty()) {
         try {
            ResolveResult result = new ResolveResult(Class.forName(className, false, loader), 0, null);
            return result;
         } catch (ClassNotFoundException e) {
            reportFailure(resolver, anchor, 2, className, e);
            return new ResolveResult(null, 2, e);
         } catch (Throwable e) {
            reportFailure(resolver, anchor, 8, className, e);
            return new ResolveResult(null, 8, e);
         }
      } else {
         reportFailure(resolver, anchor, 1, "empty class name", null);
         return new ResolveResult(null, 1, null);
      }
   }

   // Looks the field up in the class and its superclasses and checks its type.
   public static ResolveResult resolveField(AnchorResolver resolver, ClassLoader loader, String anchor, String className, String fieldName, String descriptor) {
      ResolveResult classResult = resolveClass(resolver, loader, anchor, className);
      Object owner = classResult.value;
      if (owner == null) {
         return new ResolveResult(null, classResult.status, classResult.error);
      } else if (fieldName != null && !fieldName.isEmpty()) {
         Class fieldType;
         try {
            fieldType = parseTypeDescriptor(loader, descriptor);
         } catch (Throwable e) {
            reportFailure(resolver, anchor, 5, descriptor, e);
            return new ResolveResult(null, 5, e);
         }

         // getDeclaredField sees only one class's own fields, so the loop climbs the superclass
         // chain until the name is found or the chain runs out; interfaces are not searched.
         while(owner != null) {
            try {
               Field field = ((Class)owner).getDeclaredField(fieldName);
               // The type must match exactly, so a String field does not match an Object
               // descriptor, and the first field found with the name ends the search even when its
               // type is wrong.
               if (field.getType() != fieldType) {
                  StringBuilder message = new StringBuilder();
                  message.append(descriptor);
                  message.append(" expected ");
                  message.append(fieldType.getName());
                  message.append(" actual ");
                  message.append(field.getType().getName());
                  reportFailure(resolver, anchor, 7, message.toString(), null);
                  return new ResolveResult(null, 7, null);
               }

               ResolveResult result = new ResolveResult(field, 0, null);
               return result;
            } catch (NoSuchFieldException e) {
               owner = ((Class)owner).getSuperclass();
            } catch (Throwable e) {
               StringBuilder message = new StringBuilder();
               message.append(fieldName);
               message.append(':');
               message.append(descriptor);
               reportFailure(resolver, anchor, 8, message.toString(), e);
               return new ResolveResult(null, 8, e);
            }
         }

         StringBuilder message = new StringBuilder();
         message.append(fieldName);
         message.append(':');
         message.append(descriptor);
         reportFailure(resolver, anchor, 4, message.toString(), null);
         return new ResolveResult(null, 4, null);
      } else {
         reportFailure(resolver, anchor, 1, "empty field name", null);
         return new ResolveResult(null, 1, null);
      }
   }

   /**
    * Unlike resolveField, this searches only the named class's own declared methods, not its
    * superclasses, and the parameter types must match exactly.
    */
   public static ResolveResult resolveMethod(AnchorResolver resolver, ClassLoader loader, String anchor, String className, String methodName, String signature) {
      ResolveResult classResult = resolveClass(resolver, loader, anchor, className);
      Object owner = classResult.value;
      if (owner == null) {
         return new ResolveResult(null, classResult.status, classResult.error);
      } else if (methodName != null && !methodName.isEmpty()) {
         Class[] parameterTypes;
         try {
            parameterTypes = parseParameterTypes(loader, signature);
         } catch (Throwable e) {
            reportFailure(resolver, anchor, 5, signature, e);
            return new ResolveResult(null, 5, e);
         }

         Method method;
         try {
            method = ((Class)owner).getDeclaredMethod(methodName, parameterTypes);
         } catch (NoSuchMethodException e) {
            StringBuilder message = new StringBuilder();
            message.append(methodName);
            message.append(signature);
            reportFailure(resolver, anchor, 3, message.toString(), e);
            return new ResolveResult(null, 3, e);
         } catch (Throwable e) {
            StringBuilder message = new StringBuilder();
            message.append(methodName);
            message.append(signature);
            reportFailure(resolver, anchor, 8, message.toString(), e);
            return new ResolveResult(null, 8, e);
         }

         Class returnType;
         try {
            // The return type is checked only after the lookup, because getDeclaredMethod matches
            // on name and parameters alone.
            returnType = parseReturnType(loader, signature);
         } catch (Throwable e) {
            reportFailure(resolver, anchor, 5, signature, e);
            return new ResolveResult(null, 5, e);
         }

         // Identity comparison, so a method whose return type is a subtype of the expected one
         // still counts as a mismatch.
         if (method.getReturnType() != returnType) {
            StringBuilder message = new StringBuilder();
            message.append(signature);
            message.append(" expected ");
            message.append(returnType.getName());
            message.append(" actual ");
            message.append(method.getReturnType().getName());
            reportFailure(resolver, anchor, 6, message.toString(), null);
            return new ResolveResult(null, 6, null);
         } else {
            ResolveResult result = new ResolveResult(method, 0, null);
            return result;
         }
      } else {
         reportFailure(resolver, anchor, 1, "empty method name", null);
         return new ResolveResult(null, 1, null);
      }
   }

   // Logs each distinct failure message only once per resolver.
   public static void reportFailure(AnchorResolver resolver, String anchor, int reason, String detail, Throwable error) {
      // added records whether this call put the message into the set, so a failed log can undo it
      // and let a later call try again.
      boolean added = false;
      String message = null;
      try {
         message = buildMessage(anchor, reason, detail, error);
         // With a null resolver there is no set to check, so every such failure is logged.
         if (resolver != null) {
            // add returns false when the message was already logged, which silences repeats from
            // cache misses that keep retrying the same key.
            if (!resolver.reportedFailures.add(message)) {
               return;
            }
            added = true;
         }

         Log.w("TiebaQuiet", message);
      } catch (Throwable e) {
         // Errors, including those from buildMessage, are swallowed so reporting can never break
         // resolution.
         if (added) {
            resolver.reportedFailures.remove(message);
         }
      }
   }

   /**
    * Maps a key to a class through the manifest's classes section, e.g. key "feed" with classes
    * {"feed": "a.b.C"} resolves a.b.C; returns null on any failure.
    */
   public final Class findClass(String key) {
      ResolvedProfile profile = this.config;
      String lookupKey = key;
      String mapped;
      // Remapping happens before the cache lookup, so the cache and the manifest are both keyed by
      // the mapped name, while failure reports use the caller's original key.
      if (profile != null) {
         if (key != null) {
            mapped = (String)profile.mountMap.get(key);
            if (mapped != null) {
               lookupKey = mapped;
            }
         }
      }

      ConcurrentHashMap cache = this.classCache;
      // Concurrent misses may each resolve the class and put it; the value from the last put is
      // the one kept.
      Class cached = (Class)cache.get(lookupKey);
      if (cached != null) {
         return cached;
      }

      try {
         JSONObject classes = this.manifest.optJSONObject("classes");
         if (classes == null) {
            reportFailure(this, key, 1, "missing classes section", null);
            return null;
         }

         // optString returns the fallback "" when the entry is absent, and that is treated as
         // missing.
         String className = classes.optString(lookupKey, "");
         if (className.isEmpty()) {
            reportFailure(this, key, 1, "missing class entry", null);
            return null;
         }

         Object resolved = resolveClass(this, this.classLoader, key, className).value;
         // Only successes are cached; a failed key goes through the manifest again on the next
         // call.
         if (resolved != null) {
            cache.put(lookupKey, (Class)resolved);
         }
         return (Class)resolved;
      } catch (Throwable e) {
         reportFailure(this, key, 8, "class anchor resolve error", e);
         return null;
      }
   }

   /**
    * Reads the anchors entry's c (class name), m (field name) and s (type descriptor), resolves
    * the field through resolveField, makes it accessible and caches it.
    */
   public final Field findField(String key) {
      ResolvedProfile profile = this.config;
      String lookupKey = key;
      String mapped;
      if (profile != null) {
         if (key != null) {
            mapped = (String)profile.mountMap.get(key);
            if (mapped != null) {
               lookupKey = mapped;
            }
         }
      }

      ConcurrentHashMap cache = this.fieldCache;
      Field cached = (Field)cache.get(lookupKey);
      if (cached != null) {
         return cached;
      }

      try {
         JSONObject anchors = this.manifest.optJSONObject("anchors");
         if (anchors == null) {
            reportFailure(this, key, 1, "missing anchors section", null);
            return null;
         }

         JSONObject entry = anchors.optJSONObject(lookupKey);
         if (entry == null) {
            reportFailure(this, key, 1, "missing anchor entry", null);
            return null;
         }

         // A missing c, m or s becomes "" through optString, which the resolve helpers report as
         // an empty name or a bad descriptor.
         Object resolved = resolveField(this, this.classLoader, key, entry.optString("c"), entry.optString("m"), entry.optString("s")).value;
         if (resolved == null) {
            return null;
         }
         ((Field)resolved).setAccessible(true);
         // Accessibility is set just before caching, so every cached Field can be used on private
         // members.
         cache.put(lookupKey, (Field)resolved);
         return (Field)resolved;
      } catch (Throwable e) {
         reportFailure(this, key, 8, "field anchor resolve error", e);
         return null;
      }
   }

   /**
    * Same flow as findField, but the entry's s is a full method signature that resolveMethod
    * checks for both parameters and return type.
    */
   public final Method findMethod(String key) {
      ResolvedProfile profile = this.config;
      String lookupKey = key;
      String mapped;
      if (profile != null) {
         if (key != null) {
            mapped = (String)profile.mountMap.get(key);
            if (mapped != null) {
               lookupKey = mapped;
            }
         }
      }

      ConcurrentHashMap cache = this.methodCache;
      Method cached = (Method)cache.get(lookupKey);
      if (cached != null) {
         return cached;
      }

      try {
         JSONObject anchors = this.manifest.optJSONObject("anchors");
         if (anchors == null) {
            reportFailure(this, key, 1, "missing anchors section", null);
            return null;
         }

         JSONObject entry = anchors.optJSONObject(lookupKey);
         if (entry == null) {
            reportFailure(this, key, 1, "missing anchor entry", null);
            return null;
         }

         // A method whose return type differs is rejected with status 6, and nothing is cached.
         Object resolved = resolveMethod(this, this.classLoader, key, entry.optString("c"), entry.optString("m"), entry.optString("s")).value;
         if (resolved == null) {
            return null;
         }
         ((Method)resolved).setAccessible(true);
         cache.put(lookupKey, (Method)resolved);
         return (Method)resolved;
      } catch (Throwable e) {
         // findClass and findField use different texts here, so a class, field and method failure
         // for the same key still log as distinct messages.
         reportFailure(this, key, 8, "anchor resolve error", e);
         return null;
      }
   }
}
