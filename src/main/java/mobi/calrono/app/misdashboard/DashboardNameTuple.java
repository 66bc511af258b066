/*
 * Holds one dashboard's id and name as read by observeByAppId in the DAO, and compares by value.
 */
package mobi.calrono.app.misdashboard;

public final class DashboardNameTuple {
  private final String id;

  private final String name;

  public DashboardNameTuple(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public final String getId() {
    return id;
  }

  public final String getName() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof DashboardNameTuple) {
      DashboardNameTuple tuple = (DashboardNameTuple) obj;
      // Case-sensitive and null-safe, so two null ids count as equal.
      if (kotlin.text.StringsKt.equals(id, tuple.id, false)
          && kotlin.text.StringsKt.equals(name, tuple.name, false)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The id hash times 31 plus the name hash, with null counting as 0, so equal tuples always
    // hash the same.
    return ((id != null ? id.hashCode() : 0) * 31)
        + (name != null ? name.hashCode() : 0);
  }

  @Override
  public String toString() {
    return "DashboardNameTuple(id=" + id + ", name=" + name + ")";
  }
}
