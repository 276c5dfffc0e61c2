package kr.pelvara.common.matching;

import kotlin.Unit;

import kr.pelvara.common.ranchatuser.RanchatUserDto;

import mail.SendMailDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

/**
 * Runs after getMyInfo succeeds and opens SendMailDialog, with the fetched current user set as its
 * user and the match partner's id as its other user id.
 */
final class SendMailCallback extends Lambda implements Function1 {
   final MatchingHistoryDto dto;
   final MatchingHistoryActivity activity;

   SendMailCallback(MatchingHistoryDto dto, MatchingHistoryActivity activity) {
      super(1);
      this.dto = dto;
      this.activity = activity;
   }

   @Override
   public Object invoke(Object o) {
      // The argument is the RanchatUserDto emitted by the getMyInfo request.
      this.showMailDialog((RanchatUserDto)o);
      return Unit.INSTANCE;
   }

   public final void showMailDialog(RanchatUserDto it) {
      SendMailDialog dialog = new SendMailDialog();
      MatchingHistoryDto historyDto = this.dto;
      dialog.setUser(it);
      dialog.setOtherUserId(historyDto.getUserId());
      // The dialog is added as a fragment tagged "SendMailDialog"; commit only schedules the
      // transaction, so the dialog appears after this call returns.
      this.activity.getSupportFragmentManager().beginTransaction().add(dialog, "SendMailDialog").commit();
   }
}
