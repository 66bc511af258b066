/*
 * Picks the binding class to build for an inflated layout view, and translates between layout
 * tags, layout resource ids and binding-variable ids. A view's layout resource id is first
 * narrowed through layoutIds to a small local number from 1 to 30. That number selects a switch
 * case, which checks the root view's tag string before constructing the matching binding object.
 * TagLookup runs the reverse path, from a tag string back to a resource id, and InnerBrLookup
 * turns a BR id into its variable name. Layouts, tags and BR ids not listed here come back as null
 * or 0, and collectDependencies names one further mapper that the data binding library can also
 * consult.
 */
package mobi.calrono.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.calrono.app.databinding.CreateTaskBindingImpl;
import mobi.calrono.app.databinding.TaskSearchListItemBindingImpl;
import mobi.calrono.app.databinding.TasksListItemCollapsedBindingImpl;
import mobi.calrono.app.databinding.ReorderItemBindingImpl;
import mobi.calrono.app.databinding.SearchResultsBindingImpl;
import mobi.calrono.app.databinding.ProjectMonitorBindingImpl;
import mobi.calrono.app.databinding.PeopleSearchItemBindingImpl;
import mobi.calrono.app.databinding.RecyclerRefreshBindingImpl;
import mobi.calrono.app.databinding.FileUploadItemBindingImpl;
import mobi.calrono.app.databinding.AssignedUsersItemBindingImpl;
import mobi.calrono.app.databinding.ProfileDefaultBindingImpl;
import mobi.calrono.app.databinding.ProjectSummaryBinding;
import mobi.calrono.app.databinding.ProjectSliderDateBinding;
import mobi.calrono.app.databinding.ProjectsActivityBinding;
import mobi.calrono.app.databinding.ActivityItemBinding;
import mobi.calrono.app.databinding.ProjectActivityBinding;
import mobi.calrono.app.databinding.AttachmentsTagsBinding;
import mobi.calrono.app.databinding.ProjectListItemBinding;
import mobi.calrono.app.databinding.TaskDescriptionItemBinding;
import mobi.calrono.app.databinding.ToolbarLayoutBindingImpl;
import mobi.calrono.app.databinding.SemiBoldTextBindingImpl;
import mobi.calrono.app.databinding.ViewPagerLayoutBinding;
import mobi.calrono.app.databinding.TaskDetailBindingImpl;
import mobi.calrono.app.databinding.DashboardBindingImpl;
import mobi.calrono.app.databinding.TaskItemBinding;
import mobi.calrono.app.databinding.ProjectShareBinding;
import mobi.calrono.app.databinding.ProjectsListBinding;
import mobi.calrono.app.databinding.AttachmentDetailBinding;
import mobi.calrono.app.databinding.DismissableListBinding;
import mobi.calrono.app.databinding.MyDayBinding;

/**
 * Keeps no instance fields; every lookup reads static tables that are filled once, when this class
 * or its nested holder classes are first initialized.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids run from 1 to 30, one per layout, and serve only as switch keys in getDataBinder.
   * They must stay above zero, because layoutIds.get returns 0 for an unknown key and
   * getDataBinder treats anything not above zero as a layout it does not handle.
   */
  private static final int LAYOUT_ACTIVITYHUDDLESSHARE = 1;

  private static final int LAYOUT_ACTIVITYPNTATTACHMENTDETAIL = 2;

  private static final int LAYOUT_ACTIVITYPROJECTSDETAIL = 3;

  private static final int LAYOUT_ACTIVITYTASKDETAIL = 4;

  private static final int LAYOUT_ASSIGNEDUSERSLISTITEM = 5;

  private static final int LAYOUT_DASHBOARDMISFRAGMENT = 6;

  private static final int LAYOUT_FRAGMENTCREATETASK = 7;

  private static final int LAYOUT_FRAGMENTDUPLICATE = 8;

  private static final int LAYOUT_FRAGMENTORDERLIST = 9;

  private static final int LAYOUT_FRAGMENTPNTATTACHMENTDETAILITEM = 10;

  private static final int LAYOUT_FRAGMENTPROJECTDETAIL = 11;

  private static final int LAYOUT_FRAGMENTPROJECTSSELECTLIST = 12;

  private static final int LAYOUT_FRAGMENTSETTINGS = 13;

  private static final int LAYOUT_HUBBLERDEFAULTTOOLBAR = 14;

  private static final int LAYOUT_HUDDLESTAGLISTITEMS = 15;

  private static final int LAYOUT_ORDERLISTITEM = 16;

  private static final int LAYOUT_PEOPLESEARCHLISTITEM = 17;

  private static final int LAYOUT_PNTFILEUPLOADITEM = 18;

  private static final int LAYOUT_PROFILEPICSECTIONSMALLTEXT = 19;

  private static final int LAYOUT_PROJECTSEARCHLISTITEM = 20;

  private static final int LAYOUT_PROJECTSLIDERDATEITEM = 21;

  private static final int LAYOUT_PROJECTSACTIVITYLAYOUT = 22;

  private static final int LAYOUT_PROJECTSACTIVITYLISTITEM = 23;

  private static final int LAYOUT_PROJECTSADDATTACHMENTSLAYOUT = 24;

  private static final int LAYOUT_PROJECTSLISTITEM = 25;

  private static final int LAYOUT_TASKDETAILDESCRIPTIONITEM = 26;

  private static final int LAYOUT_TASKSEARCHLISTITEM = 27;

  private static final int LAYOUT_TASKSLISTITEMCOLLAPSED = 28;

  private static final int LAYOUT_TOPRESULTFRAGMENT = 29;

  private static final int LAYOUT_WIDGETSFRAGMENT = 30;

  /**
   * Keyed by R.layout resource id, with the local id as value; the initial capacity of 30 equals
   * the number of entries added below. Adding a layout needs four matching pieces: a constant
   * above, an entry here, a switch case in getDataBinder and a TagLookup entry.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(30);

  static {
    // Each put pairs one resource id with one local constant. No two layouts may share a local id,
    // or both would reach the same switch case and its single tag check.
    layoutIds.put(R.layout.activity_huddles_share, LAYOUT_ACTIVITYHUDDLESSHARE);
    layoutIds.put(R.layout.activity_pntattachment_detail, LAYOUT_ACTIVITYPNTATTACHMENTDETAIL);
    layoutIds.put(R.layout.activity_projects_detail, LAYOUT_ACTIVITYPROJECTSDETAIL);
    layoutIds.put(R.layout.activity_task_detail, LAYOUT_ACTIVITYTASKDETAIL);
    layoutIds.put(R.layout.assigned_users_list_item, LAYOUT_ASSIGNEDUSERSLISTITEM);
    layoutIds.put(R.layout.dashboard_mis_fragment, LAYOUT_DASHBOARDMISFRAGMENT);
    layoutIds.put(R.layout.fragment_create_task, LAYOUT_FRAGMENTCREATETASK);
    layoutIds.put(R.layout.fragment_duplicate, LAYOUT_FRAGMENTDUPLICATE);
    layoutIds.put(R.layout.fragment_order_list, LAYOUT_FRAGMENTORDERLIST);
    layoutIds.put(R.layout.fragment_pntattachment_detail_item, LAYOUT_FRAGMENTPNTATTACHMENTDETAILITEM);
    layoutIds.put(R.layout.fragment_project_detail, LAYOUT_FRAGMENTPROJECTDETAIL);
    layoutIds.put(R.layout.fragment_projects_select_list, LAYOUT_FRAGMENTPROJECTSSELECTLIST);
    layoutIds.put(R.layout.fragment_settings, LAYOUT_FRAGMENTSETTINGS);
    // The constant is LAYOUT_HUBBLERDEFAULTTOOLBAR while the layout is calrono_default_toolbar;
    // only the value 14 ties this entry to its switch case, so the two names need not match.
    layoutIds.put(R.layout.calrono_default_toolbar, LAYOUT_HUBBLERDEFAULTTOOLBAR);
    layoutIds.put(R.layout.huddles_tag_list_items, LAYOUT_HUDDLESTAGLISTITEMS);
    layoutIds.put(R.layout.order_list_item, LAYOUT_ORDERLISTITEM);
    layoutIds.put(R.layout.people_search_list_item, LAYOUT_PEOPLESEARCHLISTITEM);
    layoutIds.put(R.layout.pnt_file_upload_item, LAYOUT_PNTFILEUPLOADITEM);
    layoutIds.put(R.layout.profile_pic_section_small_text, LAYOUT_PROFILEPICSECTIONSMALLTEXT);
    layoutIds.put(R.layout.project_search_list_item, LAYOUT_PROJECTSEARCHLISTITEM);
    layoutIds.put(R.layout.project_slider_date_item, LAYOUT_PROJECTSLIDERDATEITEM);
    layoutIds.put(R.layout.projects_activity_layout, LAYOUT_PROJECTSACTIVITYLAYOUT);
    layoutIds.put(R.layout.projects_activity_list_item, LAYOUT_PROJECTSACTIVITYLISTITEM);
    layoutIds.put(R.layout.projects_add_attachments_layout, LAYOUT_PROJECTSADDATTACHMENTSLAYOUT);
    layoutIds.put(R.layout.projects_list_item, LAYOUT_PROJECTSLISTITEM);
    layoutIds.put(R.layout.task_detail_description_item, LAYOUT_TASKDETAILDESCRIPTIONITEM);
    layoutIds.put(R.layout.task_search_list_item, LAYOUT_TASKSEARCHLISTITEM);
    layoutIds.put(R.layout.tasks_list_item_collapsed, LAYOUT_TASKSLISTITEMCOLLAPSED);
    layoutIds.put(R.layout.top_result_fragment, LAYOUT_TOPRESULTFRAGMENT);
    layoutIds.put(R.layout.widgets_fragment, LAYOUT_WIDGETSFRAGMENT);
  }

  /**
   * Returns a new single-element list holding the data binding library's base adapters mapper, so
   * ids this class does not know can be looked up there. A fresh list and mapper are created on
   * every call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Builds the binding for a single root view. Example: for a view inflated from
   * R.layout.order_list_item, layoutIds yields 16, and the LAYOUT_ORDERLISTITEM case finds the tag
   * "layout/order_list_item_0" and returns a new ReorderItemBindingImpl. For a resource id never
   * put into layoutIds the lookup yields 0, and the method returns null without reading the view.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, which is why the test below is "> 0" rather
    // than a containment check.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only for layouts this class knows. A null tag there raises an exception
      // instead of yielding null, so callers must pass the view that carries its layout tag.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case either returns a binding or throws. For the local ids 1 to 30 that layoutIds
      // can produce, control never falls out of the switch.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYHUDDLESSHARE: {
          // The expected tag is "layout/" followed by the layout name and "_0", the same string
          // TagLookup maps back to this layout. Calling equals on the literal also copes with tags
          // that are not strings; any other non-null tag throws, with the received value in the
          // message.
          if("layout/activity_huddles_share_0".equals(tag)) {
            // The binding type for each layout is fixed by its case alone, and the class name does
            // not follow the layout name here (activity_huddles_share yields
            // CreateTaskBindingImpl). To find which binding a layout gets, search this switch by
            // layout name.
            return new CreateTaskBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_huddles_share is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPNTATTACHMENTDETAIL: {
          if("layout/activity_pntattachment_detail_0".equals(tag)) {
            return new ViewPagerLayoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_pntattachment_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPROJECTSDETAIL: {
          if("layout/activity_projects_detail_0".equals(tag)) {
            return new ProjectMonitorBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_projects_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTASKDETAIL: {
          if("layout/activity_task_detail_0".equals(tag)) {
            return new TaskDetailBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_task_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ASSIGNEDUSERSLISTITEM: {
          if("layout/assigned_users_list_item_0".equals(tag)) {
            return new AssignedUsersItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for assigned_users_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DASHBOARDMISFRAGMENT: {
          if("layout/dashboard_mis_fragment_0".equals(tag)) {
            return new DashboardBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dashboard_mis_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCREATETASK: {
          if("layout/fragment_create_task_0".equals(tag)) {
            return new TaskItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_create_task is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDUPLICATE: {
          if("layout/fragment_duplicate_0".equals(tag)) {
            return new ProjectShareBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_duplicate is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTORDERLIST: {
          if("layout/fragment_order_list_0".equals(tag)) {
            return new ProjectsListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_order_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPNTATTACHMENTDETAILITEM: {
          if("layout/fragment_pntattachment_detail_item_0".equals(tag)) {
            return new AttachmentDetailBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_pntattachment_detail_item is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPROJECTDETAIL: {
          if("layout/fragment_project_detail_0".equals(tag)) {
            return new ProjectActivityBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_project_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPROJECTSSELECTLIST: {
          if("layout/fragment_projects_select_list_0".equals(tag)) {
            return new DismissableListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_projects_select_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETTINGS: {
          if("layout/fragment_settings_0".equals(tag)) {
            return new MyDayBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_HUBBLERDEFAULTTOOLBAR: {
          if("layout/calrono_default_toolbar_0".equals(tag)) {
            // This case is reached through local id 14, registered for calrono_default_toolbar in
            // the static block above.
            return new ToolbarLayoutBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for calrono_default_toolbar is invalid. Received: " + tag);
        }
        case  LAYOUT_HUDDLESTAGLISTITEMS: {
          if("layout/huddles_tag_list_items_0".equals(tag)) {
            return new SemiBoldTextBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for huddles_tag_list_items is invalid. Received: " + tag);
        }
        case  LAYOUT_ORDERLISTITEM: {
          if("layout/order_list_item_0".equals(tag)) {
            return new ReorderItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for order_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PEOPLESEARCHLISTITEM: {
          if("layout/people_search_list_item_0".equals(tag)) {
            return new PeopleSearchItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for people_search_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PNTFILEUPLOADITEM: {
          if("layout/pnt_file_upload_item_0".equals(tag)) {
            return new FileUploadItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for pnt_file_upload_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PROFILEPICSECTIONSMALLTEXT: {
          if("layout/profile_pic_section_small_text_0".equals(tag)) {
            return new ProfileDefaultBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for profile_pic_section_small_text is invalid. Received: " + tag);
        }
        case  LAYOUT_PROJECTSEARCHLISTITEM: {
          if("layout/project_search_list_item_0".equals(tag)) {
            return new ProjectSummaryBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for project_search_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PROJECTSLIDERDATEITEM: {
          if("layout/project_slider_date_item_0".equals(tag)) {
            return new ProjectSliderDateBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for project_slider_date_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PROJECTSACTIVITYLAYOUT: {
          if("layout/projects_activity_layout_0".equals(tag)) {
            return new ProjectsActivityBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for projects_activity_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_PROJECTSACTIVITYLISTITEM: {
          if("layout/projects_activity_list_item_0".equals(tag)) {
            return new ActivityItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for projects_activity_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PROJECTSADDATTACHMENTSLAYOUT: {
          if("layout/projects_add_attachments_layout_0".equals(tag)) {
            return new AttachmentsTagsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for projects_add_attachments_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_PROJECTSLISTITEM: {
          if("layout/projects_list_item_0".equals(tag)) {
            return new ProjectListItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for projects_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKDETAILDESCRIPTIONITEM: {
          if("layout/task_detail_description_item_0".equals(tag)) {
            return new TaskDescriptionItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for task_detail_description_item is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKSEARCHLISTITEM: {
          if("layout/task_search_list_item_0".equals(tag)) {
            return new TaskSearchListItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for task_search_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKSLISTITEMCOLLAPSED: {
          if("layout/tasks_list_item_collapsed_0".equals(tag)) {
            return new TasksListItemCollapsedBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tasks_list_item_collapsed is invalid. Received: " + tag);
        }
        case  LAYOUT_TOPRESULTFRAGMENT: {
          if("layout/top_result_fragment_0".equals(tag)) {
            return new SearchResultsBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for top_result_fragment is invalid. Received: " + tag);
        }
        // Last case. A new layout needs its own case here with the same tag check and throw, keyed
        // by its new local constant.
        case  LAYOUT_WIDGETSFRAGMENT: {
          if("layout/widgets_fragment_0".equals(tag)) {
            return new RecyclerRefreshBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for widgets_fragment is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutIds has no entry for layoutId; null tells the caller this mapper
    // does not handle that layout.
    return null;
  }

  /**
   * Multi-root variant. It returns null at once when views is null or empty. For a known layout it
   * only requires the first view to carry a tag, and then returns null as well, so no layout in
   * this table is turned into a binding through this path.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only views[0] is inspected; the remaining root views are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse lookup from a root view's tag to its R.layout id. For example,
   * "layout/widgets_fragment_0" gives R.layout.widgets_fragment. A null or unrecognised tag gives
   * 0, the same not-found value layoutIds uses.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The first use of TagLookup here is what fills its map, since a nested class's static
    // initializer runs on first access. The null check on tmpVal is needed because unboxing a
    // missing value would throw.
    Integer tmpVal = TagLookup.layoutTags.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a BR id to its variable name. Only the four ids registered in InnerBrLookup resolve;
   * SparseArray.get returns null for any other id.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Holder class, so the BR name table, sized for its four entries, is built only when
   * convertBrIdToString is first called.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.model, "model");
      sKeys.put(BR.project, "project");
      sKeys.put(BR.task, "task");
    }
  }

  /**
   * Holder class for the tag-to-layout map. Its keys must be exactly the strings the cases in
   * getDataBinder compare against, or a tag accepted there would map to 0 here.
   */
  private static class TagLookup {
    static final HashMap<String, Integer> layoutTags = new HashMap<String, Integer>(30);

    static {
      layoutTags.put("layout/activity_huddles_share_0", R.layout.activity_huddles_share);
      layoutTags.put("layout/activity_pntattachment_detail_0", R.layout.activity_pntattachment_detail);
      layoutTags.put("layout/activity_projects_detail_0", R.layout.activity_projects_detail);
      layoutTags.put("layout/activity_task_detail_0", R.layout.activity_task_detail);
      layoutTags.put("layout/assigned_users_list_item_0", R.layout.assigned_users_list_item);
      layoutTags.put("layout/dashboard_mis_fragment_0", R.layout.dashboard_mis_fragment);
      layoutTags.put("layout/fragment_create_task_0", R.layout.fragment_create_task);
      layoutTags.put("layout/fragment_duplicate_0", R.layout.fragment_duplicate);
      layoutTags.put("layout/fragment_order_list_0", R.layout.fragment_order_list);
      layoutTags.put("layout/fragment_pntattachment_detail_item_0", R.layout.fragment_pntattachment_detail_item);
      layoutTags.put("layout/fragment_project_detail_0", R.layout.fragment_project_detail);
      layoutTags.put("layout/fragment_projects_select_list_0", R.layout.fragment_projects_select_list);
      layoutTags.put("layout/fragment_settings_0", R.layout.fragment_settings);
      layoutTags.put("layout/calrono_default_toolbar_0", R.layout.calrono_default_toolbar);
      layoutTags.put("layout/huddles_tag_list_items_0", R.layout.huddles_tag_list_items);
      layoutTags.put("layout/order_list_item_0", R.layout.order_list_item);
      layoutTags.put("layout/people_search_list_item_0", R.layout.people_search_list_item);
      layoutTags.put("layout/pnt_file_upload_item_0", R.layout.pnt_file_upload_item);
      layoutTags.put("layout/profile_pic_section_small_text_0", R.layout.profile_pic_section_small_text);
      layoutTags.put("layout/project_search_list_item_0", R.layout.project_search_list_item);
      layoutTags.put("layout/project_slider_date_item_0", R.layout.project_slider_date_item);
      layoutTags.put("layout/projects_activity_layout_0", R.layout.projects_activity_layout);
      layoutTags.put("layout/projects_activity_list_item_0", R.layout.projects_activity_list_item);
      layoutTags.put("layout/projects_add_attachments_layout_0", R.layout.projects_add_attachments_layout);
      layoutTags.put("layout/projects_list_item_0", R.layout.projects_list_item);
      layoutTags.put("layout/task_detail_description_item_0", R.layout.task_detail_description_item);
      layoutTags.put("layout/task_search_list_item_0", R.layout.task_search_list_item);
      layoutTags.put("layout/tasks_list_item_collapsed_0", R.layout.tasks_list_item_collapsed);
      layoutTags.put("layout/top_result_fragment_0", R.layout.top_result_fragment);
      // Last entry. As in the entries above, the tag ends in "_0" and matches the literal checked
      // by the corresponding getDataBinder case.
      layoutTags.put("layout/widgets_fragment_0", R.layout.widgets_fragment);
    }
  }
}
