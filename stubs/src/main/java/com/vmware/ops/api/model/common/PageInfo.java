/* Stand-in for the host platform's REST client (not served): paging of a query: asked by the caller, echoed in the answer. */
package com.vmware.ops.api.model.common;

public class PageInfo {

    /** Page size used when none is set. */
    public static final int DEFAULT_PAGE_SIZE = 1000;

    private int page;
    private int pageSize = DEFAULT_PAGE_SIZE;

    public int getPage() {
        return page;
    }

    /** Zero-based page number. */
    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
