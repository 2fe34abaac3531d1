// Stand-in for the unavailable yuku IconContextMenu library: a context menu shown as a list of
// icons and titles in a dialog. The menu resource is inflated on the first show(), and a picked
// item goes to the activity's onContextItemSelected.
package yuku.iconcontextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IconContextMenu {

    private final Activity mActivity;
    private final int mMenuId;
    private AlertDialog mDialog;

    public IconContextMenu(Activity activity, int menuId) {
        mActivity = activity;
        mMenuId = menuId;
    }

    public void show() {
        if (mDialog == null) {
            mDialog = createDialog();
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private AlertDialog createDialog() {
        Menu menu = new PopupMenu(mActivity, new View(mActivity)).getMenu();
        mActivity.getMenuInflater().inflate(mMenuId, menu);
        final List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        final ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(mActivity,
                android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(items.get(position).getTitle());
                view.setCompoundDrawablesWithIntrinsicBounds(items.get(position).getIcon(), null, null, null);
                view.setCompoundDrawablePadding(view.getPaddingLeft());
                return view;
            }
        };
        return new AlertDialog.Builder(mActivity)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.onContextItemSelected(items.get(which));
                    }
                })
                .create();
    }
}
