/*
 * A generic answer holder. The constructor fixes code and message, and the data, where clause and
 * pager are filled in afterwards through setters, so they stay null until set. T is the type of
 * the data payload.
 */
package kd.epm.epbs.business.mservice;

/**
 * The answer of an epdm service: code and message, the data, and for queries the where clause
 * that was used and the pager.
 */
public class EPDMDataResponse<T> {

    private int code;
    private String message;
    private T data;
    private String where;
    private Pager pager;

    /**
     * Only code and message are set here. Data, where and pager remain null until their setters
     * run.
     */
    public EPDMDataResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    /**
     * Paging state of a query answer: total, page size, current page and last page. These are
     * plain ints, so each is 0 when never set.
     */
    public static class Pager {

        private int total;
        private int size;
        private int page;
        private int last;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getLast() {
            return last;
        }

        public void setLast(int last) {
            this.last = last;
        }
    }
}
