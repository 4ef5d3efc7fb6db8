/*
 * Grants access only when the flag is enabled, role equals 1 and the user opted in.
 */
package app.core;

public final class FlagGate {
   public static final FlagGate INSTANCE = new FlagGate();

   private FlagGate() {
   }

   public final boolean allows(boolean enabled, int role, boolean userOptIn) {
      return enabled && role == 1 && userOptIn;
   }
}
