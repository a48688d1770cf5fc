package net.pritenia.drcompanion.ui.menu;

import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.uial.MHWidget;

/** The references search's menu: an item per reference, which removes it, and an install item. */
public class ReferencesSearchViewMenu {
    public static final int INSTALL_ITEMID = 1000;
    private final ReferencesSearchViewMenuIntf iOwner;
    private PopupMenu iMenu;

    public interface ReferencesSearchViewMenuIntf {
        /** INSTALL_ITEMID, or the index of the reference to remove. */
        void searchmenu_itemSelected(int itemID);
    }

    public ReferencesSearchViewMenu(ReferencesSearchViewMenuIntf aOwner) {
        iOwner = aOwner;
    }

    /** Shows the menu under aAnchor, or closes it when it shows. */
    public void toggleWithReferences(Vector<MHMetadata.BookListEntry> aRefs, MHWidget aAnchor) {
        if (iMenu != null) {
            iMenu.dismiss();
            return;
        }
        iMenu = new PopupMenu(aAnchor.view().getContext(), aAnchor.view());
        for (int i = 0; aRefs != null && i < aRefs.size(); i++)
            iMenu.getMenu().add(0, i, i, "Remove " + aRefs.get(i).nameShortSafe());
        iMenu.getMenu().add(0, INSTALL_ITEMID, INSTALL_ITEMID, "Install dictionaries...");
        iMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem aItem) {
                iOwner.searchmenu_itemSelected(aItem.getItemId());
                return true;
            }
        });
        iMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu aMenu) {
                iMenu = null;
            }
        });
        iMenu.show();
    }
}
