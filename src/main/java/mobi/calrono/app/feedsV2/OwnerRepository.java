package mobi.calrono.app.feedsV2;

/**
 * What a people list asks the server for: the feed (id and type, e.g. a group or event), the
 * sub type of the list (e.g. "requested" or "invited"), the source that picks the endpoint, the
 * search text, and who is asking. OwnersDataSource turns it into each page's request.
 */
public class OwnerRepository {
    String id;
    String type;
    String subType;
    String source;
    String searchKey;
    String profileId;
    boolean profileAdmin;
    boolean searchByName;
    String accountId;
    String userId;

    public OwnerRepository(String id, String type, String subType, String source) {
        this.id = id;
        this.type = type;
        this.subType = subType;
        this.source = source;
    }

    public String getFeedId() {
        return id;
    }

    public String getFeedType() {
        return type;
    }

    public String getSearchText() {
        return searchKey;
    }

    public void setSearchText(String searchText) {
        this.searchKey = searchText;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setProfileAdmin(boolean profileAdmin) {
        this.profileAdmin = profileAdmin;
    }

    public String getAppId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
