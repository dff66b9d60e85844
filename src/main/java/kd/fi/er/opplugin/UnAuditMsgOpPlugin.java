/*
 * Collects an unaudit note through a custom interaction form and records it on each bill before
 * the operation's transaction starts. On the first pass there is no answer under this plugin's
 * sponsor key, so an interaction exception is thrown to open form er_unauditmsg. On the later pass
 * the answer is read from the interactionconfirmresult option. A blank answer or the btncancel
 * button cancels the operation. Otherwise the note is stamped with the time and the current user's
 * name, put before the bill's earlier notes, trimmed by dropping the oldest lines, and the bills
 * are saved.
 */
package kd.fi.er.opplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class UnAuditMsgOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Key under which the interaction is raised and under which its answer is looked up again, so
     * both uses must stay identical.
     */
    private static final String Interaction_Sponore = "kd.fi.er.opplugin.UnAuditMsgOpPlugin";
    /**
     * One static instance is shared by all calls, and SimpleDateFormat keeps mutable state, so
     * every format call locks on it.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Loaded so handleMsg can read the earlier notes and keep them under the new one.
        fieldKeys.add("unauditmsg");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        boolean success = showInteractionForm(e);
        if (!success) {
            e.setCancelMessage(ResManager.loadKDString("用户取消操作。", "UnAuditMsgOpPlugin_1", "fi-er-opplugin"));
        }
        // A true result lets the operation continue. On the first pass this line is not reached,
        // because the interaction exception leaves the method.
        e.cancel = !success;
    }
    private boolean showInteractionForm(BeforeOperationArgs e) {
        // 获取弹窗互动回调结果
        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        // 判断返回结果集中是否有来源于 Interaction_Sponore 的操作结果
        if (confirmResult.getResults().containsKey(Interaction_Sponore)) {
            // 获取操作结果的信息，由于是自定义的字符串格式，需要进行序列化转换
            String rawResult = confirmResult.getResults().get(Interaction_Sponore);
            // An answer that is present but blank is treated the same as a cancel.
            if (StringUtils.isBlank(rawResult)) {
                return false;
            }

            // The form's answer is a JSON object: OP holds the button that was pressed and msg
            // holds the note text.
            Map<String, String> result = (Map<String, String>)SerializationUtils.fromJsonString(rawResult, Map.class);
            if ("btncancel".equals(result.get("OP"))) {
                return false;
            }
            // 获取其中的反审核意见
            String msg = result.get("msg");
            // 将反审核意见添加到数据中
            for (DynamicObject bill : e.getDataEntities()) {
                bill.set("unauditmsg", handleMsg(msg, bill));
            }
            // Saves the updated notes directly, using the bills loaded for this operation.
            SaveServiceHelper.save(e.getDataEntities());
            return true;
        } else {
            // 弹出反审核意见填写窗口
            InteractionContext interactionContext = new InteractionContext();
            interactionContext.setCustShowFormId("er_unauditmsg");
            throw new KDInteractionException(Interaction_Sponore, interactionContext);
        }
    }

    private String handleMsg(String msg, DynamicObject bill) {
        StringBuilder msgBuilder = new StringBuilder();
        Date now = new Date();
        String time;
        synchronized (SDF) {
            time = SDF.format(now);
        }
        Map<String, Object> currUserInfo = UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId());
        String currUserName = (String)currUserInfo.get("name");
        // Builds the entry from the time, a space, the user name, a space, the localized label and
        // the note.
        msg = String.format(ResManager.loadKDString("%1$s%2$s%3$s%4$s反审核意见：%5$s", "UnAuditMsgOpPlugin_0", "fi-er-opplugin"), time, " ", currUserName, " ", msg);
        msgBuilder.append(msg);
        String preMsg = bill.getString("unauditmsg");
        // Earlier notes are added below the new entry, so the newest entry always comes first.
        if (preMsg != null && !preMsg.equals("")) {
            msgBuilder.append("\r\n").append(preMsg);
            // 判断是否超过最大长度
            if (msgBuilder.length() > 1000) {
                // Trimming example: a new entry of 50 chars and earlier text of three 400-char
                // lines (1204 chars) give 50+2+1204 = 1256, so lenDiff is 256. The last line costs
                // 400+2 = 402, which is at least 256, so only that line is dropped. The result is
                // 50+2+400+2+400 = 854 chars.
                ArrayList<String> msgs = new ArrayList<>(Arrays.asList(preMsg.split("\r\n")));
                StringBuilder result = new StringBuilder(msg);
                int lenDiff = msgBuilder.length() - 1000;
                int cutLen = 0;
                int size = msgs.size();
                // Walks from the end, where the oldest lines are, and counts each removed line's
                // length plus 2 for its separator. The new entry itself is never shortened.
                for (int i = size - 1; i >= 0; i--) {
                    String currStr = msgs.get(i);
                    cutLen = cutLen + currStr.length() + 2;
                    msgs.remove(i);
                    if (cutLen >= lenDiff) {
                        break;
                    }
                }
                for (int i = 0; i < msgs.size(); i++) {
                    result.append("\r\n").append(msgs.get(i));
                }
                msgBuilder = result;
            }
        }
        return msgBuilder.toString();
    }
}
