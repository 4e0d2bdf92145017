/*
 * Input for assigning model admins: a model id and user ids. assignModelAdmin rejects a null or
 * zero id and a null or empty list.
 */
package kd.epm.epbs.business.permission.admin;

import java.util.List;

/**
 * The users to make admins of a model.
 */
public class ModelAdminAssignBean {

    private Long modelId;
    private List<Long> userIds;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
