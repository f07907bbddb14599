/*
 * Declares one callback, loadNextPage, for requesting a paged list's following page.
 */
package zallarel.sura2;

public interface SharePaginationInterface {

    void loadNextPage();
}
