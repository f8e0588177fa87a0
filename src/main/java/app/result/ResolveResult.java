/*
 * One anchor lookup's outcome: the resolved Class, Field or Method (null on failure), the status
 * code that AnchorResolver.buildMessage explains (0 for success) and the error behind a failure.
 */
package app.result;

public final class ResolveResult {
   public final Object value;
   public final int status;
   public final Throwable error;

   public ResolveResult(Object value, int status, Throwable error) {
      this.value = value;
      this.status = status;
      this.error = error;
   }
}
