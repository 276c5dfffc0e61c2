/*
 * A Function0 completion callback that carries the unblock result back to BlockedUserActivity's
 * list reload.
 */
package kr.pelvara.common.friend;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

// Reloads the blocked user list once a user has been unblocked.
final class UnblockCallback extends Lambda implements Function0 {
   final BlockedUserActivity activity;

   UnblockCallback(BlockedUserActivity activity) {
      super(0);
      this.activity = activity;
   }

   @Override
   public Object invoke() {
      this.onUnblocked();
      return Unit.INSTANCE;
   }

   /**
    * Goes through the static accessor because loadBlockedUsers is private to the activity.
    */
   public final void onUnblocked() {
      BlockedUserActivity.reloadBlockedUsers(this.activity);
   }
}
