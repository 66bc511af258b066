/*
 * Feeds three live Firestore queries for one task into the detail screen's adapter. The two newest
 * task activities replace the value in slot 8. Attachment changes are merged into the list already
 * held in slot 7. Checklist changes are applied row by row, and a completed/total pair is written
 * to slot 3. Each load method builds its query under the account's base path, registers a listener
 * that calls a private handler, and adds the registration to the activity's list. Slots 7 and 8
 * are notified with the adapter's inserted count added, while slot 3 is not.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.systemapps.projectsandtasks.ActivityFeedParser;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadService;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.Checklists;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;

/**
 * Keeps live Firestore listeners for a task's activity feed, attachments and checklist, and writes
 * each result into fixed adapter slots of the owning activity. Their registrations go to the
 * activity's loaderRegistrations, which onDestroy removes.
 */
class TaskDetailDataLoader {
    /**
     * Owning screen; every handler reads the adapter, ids and Firestore instance through this
     * reference.
     */
    TaskDetailActivity activity;
    /**
     * True until the first successful attachments snapshot is handled; it gates the one-time merge
     * of pending uploads so later snapshots do not add them again.
     */
    private boolean firstLoad = true;

    TaskDetailDataLoader(TaskDetailActivity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the slot value wholesale with a fresh parse of the whole snapshot rather than
     * applying document changes, so each event redraws the feed, which holds at most two items
     * given the query limit. An error or a null snapshot leaves the previous value.
     */
    private void onActivitiesChanged(@Nullable QuerySnapshot snapshots,
                                     @Nullable FirebaseFirestoreException e) {
        if (e == null && snapshots != null) {
            ActivityFeedParser parser = new ActivityFeedParser(activity.getApplicationContext(), activity.getUserId());
            List<HuddlesActivityModel> activityModels = parser.parseActivities(snapshots);
            activity.adapter.getItem(8, false).setValue(activityModels);
            // The value is stored at index 8 without an offset, but the notified position adds
            // getInsertedCount; with a count of 3, position 11 is refreshed.
            activity.adapter.notifyItemChanged(
                    8 + activity.adapter.getInsertedCount());
        }
    }

    /**
     * Linear search by fileId that returns (true, index) for the first match or (false, -1). It
     * calls equals on each stored attachment's fileId, so stored ids must be non-null.
     */
    private Pair<Boolean, Integer> findAttachmentIndex(ArrayList<Attachments> attachments, String fileId) {
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.get(i).getFileId().equals(fileId)) {
                return new Pair<>(true, i);
            }
        }
        return new Pair<>(false, -1);
    }

    /**
     * Edits the list object already held in slot 7 in place, keyed by fileId rather than by
     * Firestore position. ADDED or MODIFIED replaces an entry with the same fileId or inserts a
     * new one, and REMOVED drops the match if there is one. The slot must already hold an
     * ArrayList for the cast and mutation.
     */
    private void onAttachmentsChanged(@Nullable QuerySnapshot snapshots,
                                      @Nullable FirebaseFirestoreException e) {
        if (e == null && snapshots != null) {
            ArrayList<Attachments> existingAttachments = (ArrayList<Attachments>) activity.adapter.getItem(7, false).getValue();
            for (DocumentChange dc : snapshots.getDocumentChanges()) {
                Attachments attachments = dc.getDocument().toObject(Attachments.class);
                switch (dc.getType()) {
                    case ADDED:
                    case MODIFIED:
                        Pair<Boolean, Integer> pass = findAttachmentIndex(existingAttachments, attachments.getFileId());
                        if (pass.first) {
                            existingAttachments.set(pass.second, attachments);
                        } else {
                            // New fileIds go to the document's index in the query result; this
                            // index must lie within 0..size of the local list, or add throws.
                            existingAttachments.add(dc.getNewIndex(), attachments);
                        }
                        break;
                    case REMOVED:
                        Pair<Boolean, Integer> pass2 = findAttachmentIndex(existingAttachments, attachments.getFileId());
                        if (pass2.first) {
                            existingAttachments.remove(pass2.second.intValue());
                        }
                        break;
                }
            }
            // Runs once, after the first snapshot's changes are applied. It puts uploads still
            // listed for this task in PNTFileUploadService.uploadsByKey at the top and skips any
            // whose fileId is already present. Each is added at 0, so uploads [A, B] end up as B,
            // A.
            if (firstLoad) {
                firstLoad = false;
                if ((PNTFileUploadService.uploadsByKey.containsKey(activity.taskId))) {
                    for (Attachments a : PNTFileUploadService.uploadsByKey.get(activity.taskId)) {
                        if (!(Boolean)findAttachmentIndex(existingAttachments, a.getFileId()).first) {
                            existingAttachments.add(0, a);
                        }
                    }

                }
            }
            // Only a notify is needed, because the list was edited in place; the position carries
            // the same inserted-count offset as slot 8.
            activity.adapter.notifyItemChanged(
                    7 + activity.adapter.getInsertedCount());
        }
    }

    /**
     * Applies each document change to the adapter's checklist rows by index, then recomputes
     * progress from the full snapshot. A document that fails to map is logged, and its change is
     * skipped.
     */
    private void onChecklistsChanged(@Nullable QuerySnapshot snapshots,
                                     @Nullable FirebaseFirestoreException e) {
        if (e == null && snapshots != null) {
            for (DocumentChange dc : snapshots.getDocumentChanges()) {
                Checklists checklistItem = null;
                try {
                    checklistItem = dc.getDocument().toObject(Checklists.class);
                } catch (Exception ex) {
                    Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage());
                }
                if (checklistItem != null) {
                    switch (dc.getType()) {
                        case ADDED:

                            // The document id is not among the mapped fields, so it is copied from
                            // the snapshot before the row is stored.
                            checklistItem.setDocumentId(dc.getDocument().getId());
                            activity.adapter.insertChecklistItem(dc.getNewIndex(), checklistItem);
                            break;
                        case MODIFIED:
                            // Equal indices mean an update in place. Otherwise the row is removed
                            // at the old index first, because Firestore counts the new index after
                            // that removal.
                            if (dc.getOldIndex() == dc.getNewIndex()) {
                                checklistItem.setDocumentId(dc.getDocument().getId());
                                activity.adapter.updateChecklistItem(dc.getOldIndex(), checklistItem);
                            } else {
                                checklistItem.setDocumentId(dc.getDocument().getId());
                                activity.adapter.removeChecklistItem(dc.getOldIndex());
                                activity.adapter.insertChecklistItem(dc.getNewIndex(), checklistItem);
                            }
                            break;
                        case REMOVED:
                            activity.adapter.removeChecklistItem(dc.getOldIndex());
                            break;
                    }
                }
            }

            // Counts over the whole current result, not just the changes. For example, 5 documents
            // with 2 whose status is "closed" give (2, 5). Documents that fail to map count toward
            // the total but never as completed.
            int totalItems = snapshots.size();
            int completedItems = 0;
            for (DocumentSnapshot snapshot : snapshots) {
                Checklists checklistItem = null;
                try {
                    checklistItem = snapshot.toObject(Checklists.class);
                } catch (Exception ex) {
                    Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage());
                }
                if (checklistItem != null && checklistItem.getStatus() != null && checklistItem.getStatus().equals("closed")) {
                    completedItems++;
                }
            }
            // Slot 3 is notified at its raw position, without the inserted-count offset used for
            // slots 7 and 8.
            activity.adapter.getItem(3, false).setValue(new Pair<>(completedItems, totalItems));
            activity.adapter.notifyItemChanged(3);
        } else {
            Log.w("calrono", "listen:error", e);
        }
    }

    /**
     * Listens to the account's activities for this taskId and module "task", newest first, limited
     * to two. Each call registers one more listener.
     */
    public void loadActivities() {
        activity.loaderRegistrations.add(activity.firestore.collection(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "activities/")
                .whereEqualTo("task.id", activity.taskId)
                .whereEqualTo("module", "task")
                .orderBy("createdDate", Query.Direction.DESCENDING)
                .limit(2).addSnapshotListener((snapshots, error) -> onActivitiesChanged(snapshots, error)));
    }

    /**
     * Filters by activity.task's document id rather than taskId, so task must be loaded before
     * this call. Deleted attachments are excluded, and results come newest first, which sets the
     * indices used in the merge.
     */
    void loadAttachments() {
        activity.loaderRegistrations.add(activity.firestore.collection(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "attachments/")
                .whereEqualTo("task.id", activity.task.getDocumentId())
                .whereEqualTo("deleted", false)
                .whereEqualTo("module", "task").orderBy("createdDate", Query.Direction.DESCENDING).
                addSnapshotListener((snapshots, error) -> onAttachmentsChanged(snapshots, error)));
    }

    /**
     * Listens to the task's checkList subcollection, excluding deleted items, oldest first. This
     * order defines the indices passed to the adapter's insert, update and remove calls.
     */
    void loadChecklists() {
        activity.loaderRegistrations.add(activity.firestore.collection(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "tasks/" + activity.task.getDocumentId() + "/checkList/").
                whereEqualTo("deleted", false).orderBy("createdDate", Query.Direction.ASCENDING).
                addSnapshotListener((snapshots, error) -> onChecklistsChanged(snapshots, error)));
    }

}
