package kd.epm.epdm.common.enums.form;

/**
 * A query or write task: status 0 new, 1 running, 2 failed, 3 done; action R, C, U, D, or M for a
 * batch; params is the JSON of the request, or of the batch's requests.
 */
public enum EpdmDataQueryTaskEnum {
    id, number, status, action, app, params;

    public static String getFormId() {
        return "epdm_dataquerytask";
    }
}
