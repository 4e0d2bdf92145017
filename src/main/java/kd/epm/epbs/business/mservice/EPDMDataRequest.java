package kd.epm.epbs.business.mservice;

import java.util.List;

import kd.bos.util.StringUtils;

/**
 * A query of a data model: the model (number or id), the calling app, an optional data source
 * link or route, the fields, the caller's own SQL condition (filter), order and group, and the
 * page. total and lastPage are kept between the pages of one query.
 */
public class EPDMDataRequest {

    private String model;
    private String app;
    private String link;
    private String dbRoute;
    private String cache;
    private List<String> selectFields;
    private String filter;
    private String orderBy;
    private GroupEntity group;
    private int page = 1;
    private int size = 1000;
    private int total;
    private int lastPage;
    private boolean oraLike;

    /** The where clause of the filter, or "" when there is none. */
    public String where() {
        return StringUtils.isEmpty(filter) ? "" : "where " + filter;
    }

    /** The order by clause, or "" when there is none. */
    public String order() {
        return StringUtils.isEmpty(orderBy) ? "" : "order by " + orderBy;
    }

    /** The group when it names fields, else null. */
    public GroupEntity group() {
        return group == null || StringUtils.isEmpty(group.getFields()) ? null : group;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public GroupEntity getGroup() {
        return group;
    }

    public void setGroup(GroupEntity group) {
        this.group = group;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public boolean isOraLike() {
        return oraLike;
    }

    public void setOraLike(boolean oraLike) {
        this.oraLike = oraLike;
    }

    /**
     * Grouped fields, such as "dept, sum(amount)", and the group by text, such as "dept".
     */
    public static class GroupEntity {

        private String fields;
        private String groupBy;

        public String getFields() {
            return fields;
        }

        public void setFields(String fields) {
            this.fields = fields;
        }

        public String getGroupBy() {
            return groupBy;
        }

        public void setGroupBy(String groupBy) {
            this.groupBy = groupBy;
        }
    }
}
