package kd.epm.epbs.business.mservice;

/**
 * A write on a data model: action C, U or D; U and D write the rows that the filter selects. pkey
 * names the request within a batch.
 */
public class EPDMCUDRequest extends EPDMDataRequest {

    private String action;
    private String pkey;
    private String status;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPkey() {
        return pkey;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }

    public String getStatus() {
        return status;
    }

    public void status(String status) {
        this.status = status;
    }
}
