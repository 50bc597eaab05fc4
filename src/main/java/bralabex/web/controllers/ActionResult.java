/*
 * Holds the mutable outcome of a controller action, which is returned as JSON. The static
 * factories create it, and onSuccess, onSaveSuccess or onFailure then finish it by setting
 * success, backward and refreshOpener and by filling in a default message when none is set.
 * Failures are shown in one of two ways: a batch result exposes the list through getFailures,
 * while a non-batch result folds the list into getMessage. For saves, prepareResultForSave records
 * whether the entity was new. onSaveSuccess later uses that flag to fill newId and a redirect URL,
 * and it turns the inline-editing maps left in request attributes into JSON attributes.
 */
package bralabex.web.controllers;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.trie.PatriciaTrie;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.VersionAware;
import bralabex.data.jackson.JacksonUtils;
import bralabex.web.ZMessages;
import bralabex.web.util.ZWebUtils;

/** 处理类型的结果, 常常以JSON格式返回 */
public class ActionResult implements Serializable {

    private String action;
    /** 新创建的entity的id, 针对save类的action */
    private String newId;
    private boolean success;
    private boolean refreshOpener;
    /** 相应msg. 针对success和failure的提示信息 */
    private String message;
    /** 失败记录列表, 可以是String/Object/其它类型 */
    private List failures;
    //处理结果对象: 由batch类型的action产生
    private boolean batchAction;
    //若为batchAction, 成功处理的entity数量
    private Integer batchSuccessNum;
    //若为batchAction, 失败处理的entity数量
    private Integer batchFailureNum;
    /** 用来跳转到到指定的界面 */
    private String redirectUrl;
    /**
     * Created lazily by ensureAttributes; it stays null in the JSON until the first attribute is
     * set.
     */
    private Map<String, Object> attributes;
    private Map<String, String> redirectUrlParameters;
    /** 是否回退到前一个界面 */
    private boolean backward;

    /** 原始的实体对象 */
    private transient UuidEntity entity;
    /** 若action为save类型, 且是为了保存一个新实体 */
    private boolean forPersistNewEntity;

    @JsonIgnore
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }

    @JsonIgnore
    public UuidEntity getEntity() {
        return entity;
    }
    public void setEntity(UuidEntity entity) {
        this.entity = entity;
    }

    /**
     * Returns null when entity is null or not VersionAware, because instanceof is false for null.
     */
    public Integer getVersion() {
    	return entity instanceof VersionAware ? ((VersionAware)entity).getVersion() : null;
    }

    //----------------------------------------------------------------------------------------------------
    public boolean getBatchAction() {
        return batchAction;
    }
    public void setBatchAction(boolean batchAction) {
        this.batchAction = batchAction;
    }
    public Integer getBatchSuccessNum() {
        return batchSuccessNum;
    }
    public void setBatchSuccessNum(Integer batchSuccessNum) {
        this.batchSuccessNum = batchSuccessNum;
    }
    public Integer getBatchFailureNum() {
        return batchFailureNum;
    }
    public void setBatchFailureNum(Integer batchFailureNum) {
        this.batchFailureNum = batchFailureNum;
    }

    //----------------------------------------------------------------------------------------------------

    public String getNewId() {
        return newId;
    }
    public void setNewId(String newId) {
        this.newId = newId;
    }

    //----------------------------------------------------------------------------------------------------

    public boolean getBackward() {
        return backward;
    }
    public void setBackward(boolean backward) {
        this.backward = backward;
    }

    //----------------------------------------------------------------------------------------------------

    public List getFailures() {
        // Non-batch results hide the list here, and its entries show up in getMessage instead.
        return batchAction ? failures : null;
    }
    /**
     * The list is created on first use with a small initial capacity of 6.
     */
    public void addFailure(Object failure) {
        if (failures == null) {
            failures = new ArrayList(6);
        }
        failures.add(failure);
    }

    public String getMessage() {
        // An explicit message always wins. Otherwise non-batch failures are joined with <br>, so
        // ["a", "b"] gives "a<br>b", and the builder is sized at about 30 characters per failure.
        if (ZStringUtils.notEmpty(message)) {
            return message;
        }
        if (failures != null && ! batchAction) {
            StringBuilder sb = ZStringUtils.sb(failures.size() * 30);
            for (Object e : failures) {
                if (sb.length() > 0) {
                    sb.append("<br>");
                }
                sb.append(e.toString());
            }
            return sb.toString();
        }
        return null;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The failure list is emptied but kept, so later addFailure calls reuse it.
     */
    public void clearMessage() {
        message = null;
        if (failures != null) {
            failures.clear();
        }
    }

    public boolean hasMessage() {
        // Counts failures even for batch results, so a batch with failures keeps onSuccess and
        // onFailure from putting in their default message.
        if (ZStringUtils.notEmpty(message) || ZCollectionUtils.notEmpty(failures)) {
            return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------------

    public boolean getSuccess() {
        return success;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }

    //----------------------------------------------------------------------------------------------------

    public boolean getRefreshOpener() {
        return refreshOpener;
    }
    public void setRefreshOpener(boolean refreshOpener) {
        this.refreshOpener = refreshOpener;
    }

    //----------------------------------------------------------------------------------------------------
    public Map<String, Object> getAttributes() {
        return attributes;
    }
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Map<String, Object> ensureAttributes() {
        if (attributes == null) {
            // A commons-collections PatriciaTrie is a String-keyed sorted map, so attributes come
            // out in key order.
            attributes = new PatriciaTrie();
        }
        return attributes;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public ActionResult setAttribute(String key, Object value) {
        ensureAttributes().put(key, value);
        return this;
    }

    //----------------------------------------------------------------------------------------------------
    public Map<String, String> getRedirectUrlParameters() {
        return redirectUrlParameters;
    }
    public void setRedirectUrlParameters(Map<String, String> redirectUrlParameters) {
        this.redirectUrlParameters = redirectUrlParameters;
    }
    public Map<String, String> ensureRedirectUrlParameters() {
        if (redirectUrlParameters == null) {
            redirectUrlParameters = new PatriciaTrie();
        }
        return redirectUrlParameters;
    }

    //----------------------------------------------------------------------------------------------------
    public String getRedirectUrl() {
        return redirectUrl;
    }
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public String toString() {
        return new StringBuilder("actionResult:").append(success ? "success" : "failure").toString();
    }

    //----------------------------------------------------------------------------------------------------
    public static ActionResult failure(String action) {
        // The single argument is the action, paired with the default failure message and
        // backward=false.
        return failure(action, ZMessages.failure, false);
    }

    public static ActionResult failure(String failureMsg, boolean backward) {
        return failure(null, failureMsg, backward);
    }

    public static ActionResult failure(String action, AbstractCtrller ctrller, Throwable exception, boolean backward) {
        // With a null controller the message is null, and the overload below then puts in the
        // default failure message.
        return failure(action, ctrller != null ? ctrller.getExceptionTranslator().getReadableMessage(exception) : null, backward);
    }

    public static ActionResult failure(String action, String failureMsg, boolean backward) {
        ActionResult result = new ActionResult();
        result.action = action;

        result.success = false;
        // A null failureMsg falls back to the default failure text, so a failure result always has
        // a message.
        result.message = failureMsg != null ? failureMsg : ZMessages.failure;
        result.backward = backward;
        return result;
    }

    /**
     * Unlike success(), this sets no message, so the client gets success with nothing to display.
     */
    public static ActionResult quieteSuccess() {
        ActionResult result = new ActionResult();
        result.setSuccess(true);
        return result;
    }

    public static ActionResult success() {
        // The default success both goes back and refreshes the opener.
        return new ActionResult().onSuccess(true, true);
    }

    public static ActionResult success(boolean backward, boolean refreshOpener) {
        return new ActionResult().onSuccess(backward, refreshOpener);
    }

    public static ActionResult prepareResultForAction(String action) {
        ActionResult result = new ActionResult();
        result.action = action;
        // Starts as successful; the onX methods are expected to settle the final state.
        result.success = true;
        return result;
    }

    public static ActionResult prepareResultForSave(String action, UuidEntity entity) {
        ActionResult result = prepareResultForAction(action);

        result.entity = entity;
        // isNew is read here, when the result is prepared, and onSaveSuccess relies on this stored
        // flag instead of asking the entity again; entity must not be null.
        result.forPersistNewEntity = entity.isNew();
        return result;
    }

    public ActionResult onSuccess(boolean backward, boolean refreshOpener) {
        this.success = true;
        this.backward = backward;
        this.refreshOpener = refreshOpener;

        // The default text is added only when there is neither a message nor any failure.
        if (! hasMessage()) {
            this.message = ZMessages.success;
        }
        return this;
    }

    public ActionResult onSaveSuccess(AbstractCtrller ctrller, HttpServletRequest request, boolean backward) {
        return onSaveSuccess(null, ctrller, request, backward);
    }

    public ActionResult onSaveSuccess(String successMsg, AbstractCtrller ctrller, HttpServletRequest request, boolean backward) {
        this.success = true;
        this.backward = backward;
        this.refreshOpener = true; //这里默认, 若不能, 再override
        //不管是取默认的success, 还是自定义的message, 都设置message
        this.message = ZStringUtils.notEmpty(successMsg) ? successMsg : ZMessages.success;

        // newId and the redirect are set only for a newly persisted entity, and the id is read
        // from the entity at this point, after the save.
        if (forPersistNewEntity) {
            newId = entity.getId();

            if (! backward) {
                // Formats context path + mapping URI + "/cu/" + id; with context "/app", a mapping
                // URI of "/user" and id "42" this gives "/app/user/cu/42", plus any redirect
                // parameters.
                redirectUrl = String.format("%s%s/%s/%s", request.getContextPath(), ZWebUtils.getRequestMappingUri(ctrller), "cu", entity.getId());
                if (redirectUrlParameters != null) {
                    redirectUrl = ZWebUtils.appendUrlParameters(redirectUrl, redirectUrlParameters);
                }
            }
        }
        // Runs for updates as well as inserts, since inline-edited children can be persisted
        // either way.
        handleInlineEditingPersistedEntityIds(ctrller, request);
        return this;
    }

    /** update the attribute with key 'IE$propertyPath', and value is table-rowId -> entity.id */
    @SuppressWarnings("unchecked")
    private void handleInlineEditingPersistedEntityIds(AbstractCtrller ctrller, HttpServletRequest request) {
        // Each attribute is removed right after it is read, so the maps are used once per request.
        Map<String, Map<?, ?>> persistedIndice = (Map<String, Map<?, ?>>)request.getAttribute(OneToManyInlineEditingUpdater.KEY_PERSISTED_INDICE);
        request.removeAttribute(OneToManyInlineEditingUpdater.KEY_PERSISTED_INDICE);
        if (persistedIndice == null || persistedIndice.isEmpty()) {
            return;
        }

        final Map<String, List<?>> ownerOfPersisteds = (Map<String, List<?>>)request.getAttribute(OneToManyInlineEditingUpdater.KEY_OWNER_OF_PERSISTEDS);
        request.removeAttribute(OneToManyInlineEditingUpdater.KEY_OWNER_OF_PERSISTEDS);

        for (Map.Entry<String, Map<?, ?>> entry : persistedIndice.entrySet()) {
            String propertyPath = new StringBuilder("IE$").append(entry.getKey()).toString();

            // The owner list for the same path must be present, because each row index is looked
            // up in it. For example, row "r3" with index 2 maps to mList.get(2).getId(), which is
            // stored as {"r3": id} under "IE$" + path.
            List<UuidEntity> mList = (List<UuidEntity>)ownerOfPersisteds.get(entry.getKey());
            Map<String, Integer> rowNum_index_map = (Map<String, Integer>)entry.getValue();

            Map<String, String> rowNum_id_map = new HashMap<String, String>(rowNum_index_map.size());
            for (Map.Entry<String, Integer> eEntry : rowNum_index_map.entrySet()) {
                UuidEntity element = mList.get(eEntry.getValue());
                rowNum_id_map.put(eEntry.getKey(), element.getId());
            }
            ensureAttributes().put(propertyPath, JacksonUtils.toJson(rowNum_id_map));
        }
    }

    //----------------------------------------------------------------------------------------------------
    public ActionResult onFailure(AbstractCtrller ctrller, Throwable exception) {
        // A controller is needed whenever exception is not null; with a null exception the
        // existing message or failures are kept.
        String msg = exception != null ? ctrller.getExceptionTranslator().getReadableMessage(exception) : null;
        return onFailure(msg);
    }

    public ActionResult onFailure() {
        return onFailure(null);
    }

    public ActionResult onFailure(String msg) {
        // A failure always clears backward and refreshOpener, whatever the success path set
        // before.
        this.success = false;
        this.backward = false;
        this.refreshOpener = false;

        // A non-empty msg replaces any message; otherwise an existing message or failure list is
        // kept, and only when both are absent is the default failure text used.
        if (! ZStringUtils.isEmpty(msg)) {
            this.message = msg;
        } else if (! hasMessage()) {
            this.message = ZMessages.failure;
        }
        return this;
    }

    //----------------------------------------------------------------------------------------------------
    public static class RecordFailure {
        private final String recordName;
        private final String message;

        public RecordFailure(Object entityData, Object exceptionOrMsg) {
            recordName = extractRecordName(entityData);
            message = extractMessage(exceptionOrMsg);
        }

        private String extractRecordName(Object entityData) {
            String rn = null;
            if (entityData instanceof UuidEntity) {
                rn = ((UuidEntity)entityData).getRecordName();
            } else if (entityData != null) {
                rn = entityData.toString();
            }
            // Neither field is ever null: a missing name becomes "<null>", and a missing message
            // becomes the default failure text.
            return rn == null ? "<null>" : rn;
        }

        private String extractMessage(Object exceptionOrMsg) {
            String msg = null;
            if (exceptionOrMsg instanceof Throwable) {
                Throwable exception = (Throwable)exceptionOrMsg;
                //沿着异常链, 取第一个非null的msg信息来记录
                for (Throwable e = exception; e != null; e = e.getCause()) {
                    // For example, a wrapper with a null message around a cause whose message is
                    // "x" gives "x"; if the whole chain has no message, the default is used.
                    msg = e.getMessage();
                    if (msg != null) { break; }
                }
            } else if (exceptionOrMsg != null) {
                msg = exceptionOrMsg.toString();
            }
            return msg == null ? ZMessages.failure : msg;
        }

        public String getRecordName() { return recordName; }
        public String getMessage() { return message; }
    }
}
