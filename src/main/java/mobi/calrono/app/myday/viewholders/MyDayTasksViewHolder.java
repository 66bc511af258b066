/*
 * Fills a My Day card that shows up to five tasks in five fixed rows of one layout, under a title
 * that opens the projects screen. The constructor looks up every row's child views once, and bind
 * then walks indexes 0 to 4: bindTask fills the row for each index the task list has, and hideItem
 * hides each row it lacks, so row N always shows list item N. bindTask sets a row's title, due
 * label, priority icon, status and created text, then bindWhenRow re-anchors the title depending
 * on whether a due label exists. Tapping a filled row opens the task detail screen for that row's
 * task.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayTasksModel;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;

public class MyDayTasksViewHolder extends BaseViewHolder {

    /**
     * Read only in setPriorityIcon, which takes the context of the adapter's fragment to load the
     * priority drawables.
     */
    MyDayAdapter adapter;

    private TextView titleTextView;
    /**
     * The five rows are fixed; fields with the same trailing digit across these declarations all
     * belong to the same row.
     */
    private View taskItem1, taskItem2, taskItem3, taskItem4, taskItem5;
    private TextView taskTitle1, taskTitle2, taskTitle3, taskTitle4, taskTitle5;
    private TextView taskWhen1, taskWhen2, taskWhen3, taskWhen4, taskWhen5;
    private ImageView taskPriority1, taskPriority2, taskPriority3, taskPriority4, taskPriority5;
    private ImageView statusIcon1, statusIcon2, statusIcon3, statusIcon4, statusIcon5;
    private TextView statusText1, statusText2, statusText3, statusText4, statusText5;
    private TextView createdText1, createdText2, createdText3, createdText4, createdText5;

    /**
     * Assumes the card layout contains all five row views and each row contains every child id
     * looked up below; a missing id leaves a null field that fails when bind uses it.
     */
    MyDayTasksViewHolder(View itemView, MyDayAdapter adapter) {
        super(itemView);
        this.adapter = adapter;

        titleTextView = itemView.findViewById(R.id.title);
        taskItem1 = itemView.findViewById(R.id.taskItem1);
        taskItem2 = itemView.findViewById(R.id.taskItem2);
        taskItem3 = itemView.findViewById(R.id.taskItem3);
        taskItem4 = itemView.findViewById(R.id.taskItem4);
        taskItem5 = itemView.findViewById(R.id.taskItem5);
        // The lookups are scoped to each row because the five rows reuse the same child ids;
        // itemView.findViewById would return the first match for every row.
        taskTitle1 = taskItem1.findViewById(R.id.task_title_textView);
        taskTitle2 = taskItem2.findViewById(R.id.task_title_textView);
        taskTitle3 = taskItem3.findViewById(R.id.task_title_textView);
        taskTitle4 = taskItem4.findViewById(R.id.task_title_textView);
        taskTitle5 = taskItem5.findViewById(R.id.task_title_textView);
        taskWhen1 = taskItem1.findViewById(R.id.task_when_textView);
        taskWhen2 = taskItem2.findViewById(R.id.task_when_textView);
        taskWhen3 = taskItem3.findViewById(R.id.task_when_textView);
        taskWhen4 = taskItem4.findViewById(R.id.task_when_textView);
        taskWhen5 = taskItem5.findViewById(R.id.task_when_textView);
        taskPriority1 = taskItem1.findViewById(R.id.task_priority_imageView);
        taskPriority2 = taskItem2.findViewById(R.id.task_priority_imageView);
        taskPriority3 = taskItem3.findViewById(R.id.task_priority_imageView);
        taskPriority4 = taskItem4.findViewById(R.id.task_priority_imageView);
        taskPriority5 = taskItem5.findViewById(R.id.task_priority_imageView);
        statusIcon1 = taskItem1.findViewById(R.id.statusIcon);
        statusIcon2 = taskItem2.findViewById(R.id.statusIcon);
        statusIcon3 = taskItem3.findViewById(R.id.statusIcon);
        statusIcon4 = taskItem4.findViewById(R.id.statusIcon);
        statusIcon5 = taskItem5.findViewById(R.id.statusIcon);
        statusText1 = taskItem1.findViewById(R.id.statusTxt);
        statusText2 = taskItem2.findViewById(R.id.statusTxt);
        statusText3 = taskItem3.findViewById(R.id.statusTxt);
        statusText4 = taskItem4.findViewById(R.id.statusTxt);
        statusText5 = taskItem5.findViewById(R.id.statusTxt);
        createdText1 = taskItem1.findViewById(R.id.createdTxt);
        createdText2 = taskItem2.findViewById(R.id.createdTxt);
        createdText3 = taskItem3.findViewById(R.id.createdTxt);
        createdText4 = taskItem4.findViewById(R.id.createdTxt);
        createdText5 = taskItem5.findViewById(R.id.createdTxt);
    }

    /**
     * Places the title relative to the due label. With no label, the title is pinned to the
     * container top with default_margin and the label is removed from layout. Otherwise the title
     * sits below task_when_textView with margin_4_dp and the label is shown and coloured. whenText
     * is read only in the second case.
     */
    private void bindWhenRow(boolean taskWhenTextIsEmpty, TextView taskTitle, TextView taskWhen, String whenText){
        int leftMargin = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.default_margin);
        int topMargin = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.margin_4_dp);

        if(taskWhenTextIsEmpty) {
            // Width 0 with both start and end constraints makes the title fill the space between
            // them, and -2 is WRAP_CONTENT height. New params are built on every bind, so a
            // recycled row switching between the two cases loses the constraints of the other
            // case.
            ConstraintLayout.LayoutParams titleParams = new ConstraintLayout.LayoutParams(0, -2);//set width and height
            // 0 is ConstraintLayout's PARENT_ID, so these constraints attach to the container
            // itself.
            titleParams.startToStart = 0;
            titleParams.topToTop = 0;// means it is related to the top edge of the container.
            titleParams.endToEnd = 0;//means it is related to the right edge of the container.
            titleParams.setMargins(leftMargin, leftMargin, leftMargin, 0);// int marginLeft, int marginTop, int marginRight, int marginBottom
            taskTitle.setLayoutParams(titleParams);
            taskWhen.setVisibility(View.GONE);
        } else {
            ConstraintLayout.LayoutParams titleParams = new ConstraintLayout.LayoutParams(0, -2);// set width and height
            titleParams.startToStart = 0;
            titleParams.topToBottom = R.id.task_when_textView;//means it is related to bottom edge of task_when_textView view.
            titleParams.endToEnd = 0;//means it is related to the right edge of the container.
            titleParams.setMargins(leftMargin, topMargin, leftMargin, 0);// int marginLeft, int marginTop, int marginRight, int marginBottom
            taskTitle.setLayoutParams(titleParams);
            taskWhen.setVisibility(View.VISIBLE);
            // A label beginning with the text of R.string.overdue is shown red; any other
            // non-empty label is grey, so a recycled row never keeps the previous colour.
            if(whenText.startsWith(itemView.getContext().getString(R.string.overdue)))
                taskWhen.setTextColor(itemView.getResources().getColor(R.color.red));
            else
                taskWhen.setTextColor(itemView.getResources().getColor(R.color.grey_text_clr));
        }
    }

    /**
     * count is the 0-based row index; values outside 0 to 4 match no case and hide nothing.
     */
    private void hideItem(int count) {
        switch (count) {
            case 0:
                taskItem1.setVisibility(View.GONE);
                break;
            case 1:
                taskItem2.setVisibility(View.GONE);
                break;
            case 2:
                taskItem3.setVisibility(View.GONE);
                break;
            case 3:
                taskItem4.setVisibility(View.GONE);
                break;
            case 4:
                taskItem5.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Each of the five row handlers only forwards its task to openTaskDetail.
     */
    private void onTask1Click(Tasks task, View view) {
        openTaskDetail(task);
    }

    private void onTask2Click(Tasks task, View view) {
        openTaskDetail(task);
    }

    private void onTask3Click(Tasks task, View view) {
        openTaskDetail(task);
    }

    private void onTask4Click(Tasks task, View view) {
        openTaskDetail(task);
    }

    private void onTask5Click(Tasks task, View view) {
        openTaskDetail(task);
    }

    /**
     * Priority 3 shows the high icon, 2 the medium icon, and any other value, such as 1, hides the
     * icon. Visibility is set in every branch so a recycled row does not keep the previous task's
     * icon.
     */
    private void setPriorityIcon(Tasks task, ImageView taskPriority) {
        if(task.getPriority() == 3) {
            taskPriority.setImageDrawable(ContextCompat.getDrawable(adapter.fragment.getContext(), R.drawable.ic_priority_high));
            taskPriority.setVisibility(View.VISIBLE);
        } else if(task.getPriority() == 2) {
            taskPriority.setVisibility(View.VISIBLE);
            taskPriority.setImageDrawable(ContextCompat.getDrawable(adapter.fragment.getContext(), R.drawable.ic_priority_medium));
        } else
            taskPriority.setVisibility(View.GONE);
    }

    /**
     * The status icon takes the status colour and the text its name; without a status both are
     * cleared, so a recycled row does not keep the previous task's status.
     */
    private void bindStatus(Tasks task, ImageView statusIcon, TextView statusText) {
        if (task.getStatusMap() != null) {
            int color = TaskDisplayUtils.statusColor(itemView.getContext(), task.getStatusMap().getPrimaryStatus());
            // SRC_IN keeps the icon's shape and paints it in the status colour.
            statusIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            statusText.setText(TaskDisplayUtils.statusDisplayText(itemView.getContext(), task.getStatusMap()));
        } else {
            statusIcon.getDrawable().clearColorFilter();
            statusText.setText("");
        }
    }

    /**
     * count is the 0-based row index, from 0 to 4, that the task is drawn into; any other value
     * binds nothing.
     */
    private void bindTask(int count, Tasks task){
        final String taskTitle = task.getName();
        // A missing end date is passed as null; the empty or non-empty result later chooses the
        // title layout in bindWhenRow.
        final String taskWhenText = TaskDisplayUtils.formatDueLabel(task.getEndDate() == null ? null : task.getEndDate().toDate(), itemView.getContext());

        switch (count) {
            case 0:
                setPriorityIcon(task, taskPriority1);
                // Each case makes its row visible again because an earlier bind with fewer tasks
                // may have hidden it.
                taskItem1.setVisibility(View.VISIBLE);
                taskTitle1.setText(taskTitle);
                taskWhen1.setText(taskWhenText);

                bindStatus(task, statusIcon1, statusText1);

                // A missing created date is passed as null rather than dereferenced.
                createdText1.setText(TaskDisplayUtils.formatCreatedAgo(task.getCreatedDate() != null ? task.getCreatedDate().toDate() : null, true));
                bindWhenRow(taskWhenText.isEmpty(), taskTitle1, taskWhen1, taskWhenText);
                // The listener is replaced on every bind, so a tap opens the task currently shown
                // rather than one captured by an earlier bind.
                taskItem1.setOnClickListener(view -> onTask1Click(task, view));
                break;

            case 1:
                taskItem2.setVisibility(View.VISIBLE);
                setPriorityIcon(task, taskPriority2);
                taskTitle2.setText(taskTitle);
                taskWhen2.setText(taskWhenText);

                bindStatus(task, statusIcon2, statusText2);

                createdText2.setText(TaskDisplayUtils.formatCreatedAgo(task.getCreatedDate() != null ? task.getCreatedDate().toDate() : null, true));
                bindWhenRow(taskWhenText.isEmpty(), taskTitle2, taskWhen2, taskWhenText);
                taskItem2.setOnClickListener(view -> onTask2Click(task, view));
                break;

            case 2:
                taskItem3.setVisibility(View.VISIBLE);
                setPriorityIcon(task, taskPriority3);
                taskTitle3.setText(taskTitle);
                taskWhen3.setText(taskWhenText);
                taskItem3.setOnClickListener(view -> onTask3Click(task, view));

                bindStatus(task, statusIcon3, statusText3);

                createdText3.setText(TaskDisplayUtils.formatCreatedAgo(task.getCreatedDate() != null ? task.getCreatedDate().toDate() : null, true));
                bindWhenRow(taskWhenText.isEmpty(), taskTitle3, taskWhen3, taskWhenText);
                break;

            case 3:
                taskItem4.setVisibility(View.VISIBLE);
                taskTitle4.setText(taskTitle);
                taskWhen4.setText(taskWhenText);
                setPriorityIcon(task, taskPriority4);

                bindStatus(task, statusIcon4, statusText4);

                createdText4.setText(TaskDisplayUtils.formatCreatedAgo(task.getCreatedDate() != null ? task.getCreatedDate().toDate() : null, true));
                bindWhenRow(taskWhenText.isEmpty(), taskTitle4, taskWhen4, taskWhenText);
                taskItem4.setOnClickListener(view -> onTask4Click(task, view));
                break;

            case 4:
                taskItem5.setVisibility(View.VISIBLE);
                setPriorityIcon(task, taskPriority5);
                taskTitle5.setText(taskTitle);
                taskWhen5.setText(taskWhenText);

                bindStatus(task, statusIcon5, statusText5);

                createdText5.setText(TaskDisplayUtils.formatCreatedAgo(task.getCreatedDate() != null ? task.getCreatedDate().toDate() : null, true));
                bindWhenRow(taskWhenText.isEmpty(), taskTitle5, taskWhen5, taskWhenText);
                taskItem5.setOnClickListener(view -> onTask5Click(task, view));
                break;
        }
    }

    /**
     * Sends the task's document id under "tid" and the whole task under "task". Passing the task
     * as an extra compiles only because Tasks is Serializable or Parcelable.
     */
    private void openTaskDetail (Tasks task) {
        Intent intent = new Intent(itemView.getContext(), TaskDetailActivity.class);
        intent.putExtra("tid", task.getDocumentId());
        intent.putExtra("task", task);
        itemView.getContext().startActivity(intent);
    }

    @Override
    public void bind(MyDayBaseModel myDayBaseModel) {

        // The cast relies on this holder only ever receiving a MyDayTasksModel; any other model
        // throws ClassCastException.
        final MyDayTasksModel model = (MyDayTasksModel) myDayBaseModel;
        titleTextView.setText(model.name);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(itemView.getContext(), ProjectsLandingActivity.class);
                // The extra "page" with value 1 is what the projects screen receives on every
                // title tap.
                intent.putExtra("page", 1);
                itemView.getContext().startActivity(intent);
            }
        });

        List<Tasks> tasks = model.tasks;

        // Example: with 3 tasks, indexes 0 to 2 are bound and 3 and 4 are hidden. With 8 tasks,
        // only the first five are shown. A null or empty list hides all five rows.
        int count = 0;
        if (tasks != null && tasks.size() > 0) {
            while (count < 5) {
                if (count < tasks.size()) {
                    bindTask(count, tasks.get(count));
                } else hideItem(count);
                count++;
            }
        } else{
            taskItem1.setVisibility(View.GONE);
            taskItem2.setVisibility(View.GONE);
            taskItem3.setVisibility(View.GONE);
            taskItem4.setVisibility(View.GONE);
            taskItem5.setVisibility(View.GONE);
        }
    }
}
