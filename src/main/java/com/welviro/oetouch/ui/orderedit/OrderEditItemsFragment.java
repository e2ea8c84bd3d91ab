/*
 * Shows the lines of an order release being edited and turns row edits into server requests.
 * Quantity, price, GP, formula and basis edits each build a PriceOverride and send it through a
 * loader tagged with the row's adapter position. The result is written back into that line's
 * overrides. Saving compares every override against the values it overrides and sends only what
 * differs, plus deleted lines, through a second loader. Both loaders report to onLoaded by id. The
 * adapter and selected view are set up in onCreateView and the edit session in onActivityCreated;
 * refreshOrder needs both.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderLineOverrides;
import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.BasePageFragment;
import com.welviro.oetouch.ui.dialogs.OrderViewSelectionDialog;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog;
import com.welviro.oetouch.ui.dialogs.TextInputDialog;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.oetouch.ui.views.recyclers.ItemViewEvent;
import com.welviro.oetouch.ui.views.recyclers.MultiSelectMenu;
import com.welviro.oetouch.ui.views.recyclers.OnItemViewEventListener;
import com.welviro.oetouch.ui.views.recyclers.Recyclers;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.FragmentLoaderManager.LoaderListener;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderEditItemsFragment extends BasePageFragment implements View.OnClickListener,
        OrderViewSelectionDialog.OrderViewListener, SingleChoiceDialog.OnChoiceListener,
        TextInputDialog.OnTextEnteredListener, MultiSelectMenu.Callback,
        OnItemViewEventListener<OrderLineViewHolders.LineViewHolder>,
        LoaderListener, OptionDialogFragment.ResultListener {

    /**
     * Loader ids passed to addLoader; onLoaded uses them to tell a save result from a
     * price-override result.
     */
    private static final int REQ_SUBMIT_ORDER = 1;
    private static final int REQ_PRICE_OVERRIDE = 2;

    /**
     * Filled with the order id by refreshOrder.
     */
    @UIOutlet(viewId = R.id.oid_view)
    private TextView orderIdView;

    /**
     * Made visible and clickable by loadOrderViews only when the user has order views of their
     * own; otherwise it is hidden.
     */
    @UIOutlet(viewId = R.id.change_view_btn)
    private Button changeViewButton;

    @UIOutlet(viewId = R.id.recycler_view)
    private RecyclerView recyclerView;

    @UIOutlet(viewId = R.id.add_item_btn)
    private FloatingActionButton addItemButton;

    /**
     * Built in onCreateView and registered as the state view's content source, so the
     * loading/content/error states switch over this list.
     */
    private OrderLineAdapter adapter;
    /**
     * The user's order views with the default view inserted at index 0; it stays null when the
     * user has none, and then the button that opens the picker is hidden.
     */
    private List<OrderView> orderViews;
    /**
     * Obtained from the host activity in onActivityCreated. Its release's line list is what the
     * adapter shows, what deletions remove from and what buildOrderRelease reads.
     */
    private OrderEditSession orderEditor;
    /**
     * Restored from the "sel_view" key on recreation. Its view type also decides whether a
     * returned GP override goes to the COGS or the commission field.
     */
    private OrderView selectedView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflatePage(inflater, container, R.layout.page_order_edit_items, R.id.content_host);
        if (savedInstanceState != null) {
            // Restored before the adapter is built so the adapter starts in the same view type it
            // had before.
            selectedView = savedInstanceState.getParcelable("sel_view");
        }

        // With no restored view the adapter starts in ExtPrc; loadOrderViews may set selectedView
        // afterwards without changing the adapter's type.
        OrderView.ViewType initType = selectedView == null ? OrderView.ViewType.ExtPrc
                : selectedView.getViewType();
        // The saved bundle is handed to the adapter so it can restore what it wrote in
        // onSaveInstanceState.
        adapter = new OrderLineAdapter(getContext(), initType, savedInstanceState);
        // Long-press selection shows the delete menu; choices come back through
        // onMutliSelectMenuItemSelected with the selected adapter positions.
        adapter.setMultiSelectMenu(R.menu.delete_item_context, this);
        adapter.setOnItemViewEventListener(this);
        Recyclers.styleAsList(getContext(), recyclerView);
        recyclerView.setAdapter(adapter);
        loadOrderViews();

        addItemButton.setOnClickListener(this);
        getStateView().setContentSource(adapter);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because it needs the host activity. refreshOrder
        // must follow, since it reads both this session and the adapter made in onCreateView.
        orderEditor = getEditActivity().createTaskTag();
        refreshOrder();
        // From here on, loader results reach onLoaded, including a save that refreshOrder may have
        // just queued.
        getFragmentLoaderManager().setListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedView != null) {
            // Uses the same key that onCreateView reads, so the chosen view survives recreation.
            outState.putParcelable("sel_view", selectedView);
        }
        if (adapter != null) {
            // The adapter keeps its own state in the same bundle and gets it back through its
            // constructor.
            adapter.saveInstanceState(outState);
        }
    }

    @Override
    protected void configureToolbar(ToolbarConfig config) {
        config.setTitle(R.string.title_order_detail);
        config.setHomeUp(true);
        // The home icon is shown as a close icon; pressing it goes through confirmExit like any
        // other way of leaving the page.
        config.setLogoRes(R.drawable.ic_action_close);
        config.setMenu(R.menu.order_edit_items);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Not forced, so unsaved changes first raise the discard dialog.
                confirmExit(false);
                retVal = true;
                break;
            case R.id.menu_edit:
                getNavigator().pushFragment(new ShipInfoFragment());
                retVal = true;
                break;
            case R.id.menu_save:
                // A null line means nothing is appended. If nothing changed the page closes at
                // once; otherwise it closes after a successful save, because handleReleaseResult
                // gets a false tag.
                saveOrder(null);
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        if (isVisible) {
            // The add button follows page visibility so it is not left on screen over another
            // page.
            addItemButton.show();
        }
        else {
            addItemButton.hide();
        }
    }

    @Override
    public void startNavigation(NavigationRequest request) {
        // Leaving the page is stopped and sent through confirmExit, so pending changes can prompt
        // the discard dialog; other navigation types are left alone.
        if (request.getTransition() == NavigationRequest.NavigationType.DismissCurrent) {
            confirmExit(false);
            request.cancelNavigation();
        }
    }

    @Override
    public boolean onMutliSelectMenuItemSelected(@IdRes int itemId, List<Integer> selection) {
        // Only the delete item is handled here; any other id returns false.
        boolean retVal = true;
        switch (itemId) {
            case R.id.menu_delete:
                deleteItems(selection);
                break;
            default:
                retVal = false;
                break;
        }
        return retVal;
    }

    @Override
    public void onMultiSelectMenuUpdate(MultiSelectMenu.Updates updates, List<Integer> selection) {
    }

    @Override
    public void onMultiSelectMenuDismissed() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_view_btn:
                showViewPicker();
                break;
            case R.id.add_item_btn:
                addItem();
                break;
        }
    }

    @Override
    public void onOrderViewSelected(OrderView view) {
        selectedView = view;
        // The button shows the new view's name, and the adapter switches to its view type so rows
        // redraw for it.
        changeViewButton.setText(view != null ? view.getViewName() : null);
        adapter.setViewType(selectedView.getViewType());
    }

    @Override
    public void onChoiceSelected(String tag, int idx) {
        // The tag was built in pickBasis as "sel_basis:<adapter position>". For example
        // "sel_basis:3" splits into two parts, so applyBasis gets position 3 and the chosen index.
        // A position that does not parse becomes 0.
        if (tag.startsWith("sel_basis")) {
            String[] parts = tag.split(":");
            if (parts.length == 2) {
                applyBasis(StringUtils.parseIntOrZero(parts[1]), idx);
            }
        }
    }

    @Override
    public void onItemViewEvent(ItemViewEvent<OrderLineViewHolders.LineViewHolder> event) {
        // Each event id raised by a row goes to one edit handler. Ids 3 and 4 share onGpChanged,
        // and the flag picks the COGS or the commission GP and cost.
        switch (event.getEventId()) {
            case 0:
                onQuantityChanged(event);
                break;
            case 1:
                editItemNote(event);
                break;
            case 2:
                onPriceChanged(event);
                break;
            case 3:
                onGpChanged(event, true);
                break;
            case 4:
                onGpChanged(event, false);
                break;
            case 5:
                onFormulaChanged(event);
                break;
            case 6:
                pickBasis(event);
                break;
        }
    }

    @Override
    public void onTextEntered(TextInputDialog dialog, String tag, String enteredText) {
        Bundle args = dialog.getExtras();
        // editItemNote stores the row position in the dialog extras; -1 means it is missing, and
        // then the text is dropped.
        int position = args.getInt("adapter_pos", -1);
        if (position >= 0) {
            OrderLine line = adapter.getLineAt(position);
            OrderLineOverrides ovrd = line.getLineOverrides();
            // Only the local override changes here; it is sent at save time when it differs from
            // the line's own product comment.
            ovrd.setProductComment(enteredText);
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onOptionSelected(OptionDialogFragment dialog, String tag, OptionDialogFragment.ButtonOption button) {
        if (button == OptionDialogFragment.ButtonOption.DISCARD_CHANGES) {
            // Forced so the discard prompt is not shown a second time; any other button leaves the
            // page open.
            confirmExit(true);
        }
    }

    @Override
    public void onLoaded(int id, LoadResult result) {
        switch (id) {
            case REQ_SUBMIT_ORDER:
                handleReleaseResult(result);
                break;
            case REQ_PRICE_OVERRIDE:
                handlePriceOverrideResult(result);
                break;
        }
    }

    private void handleReleaseResult(LoadResult result) {
        if (result.isSuccess()) {
            getStateView().showContent();
            // The tag is the boolean set in saveOrder: true when a new line was added with the
            // save.
            Boolean addVisible = result.getTag();
            if (addVisible != null && addVisible) {
                // The server's release replaces the session's, so the list is reloaded from it and
                // scrolled to the last row, where the added line is expected.
                orderEditor.setRelease(result.getData());
                adapter.setLines(orderEditor.getRelease().getOrderLines());
                Recyclers.scrollToListPosition(recyclerView, adapter.getItemCount() - 1);
            }
            else {
                // A plain save with no added line closes the page once it succeeds.
                confirmExit(true);
            }
        }
        else {
            getStateView().showError();
        }
    }

    private void handlePriceOverrideResult(LoadResult result) {
        if (result.isSuccess()) {
            getStateView().showContent();
            PriceOverride priceData = result.getData();

            // When the server refuses the change, its message is shown and no line data is
            // touched.
            if (!priceData.isChangeAllowed()) {
                OptionDialogFragment.newInfoDialog(getFragmentManager(), R.string.title_cannot_change,
                        priceData.getMessage());
            }
            else {
                // The tag is the adapter position given in submitOverride; the row at that
                // position receives the server's values.
                Integer position = result.getTag();
                if (position != null) {
                    OrderLine line = adapter.getLineAt(position);
                    OrderLineOverrides ovrd = line.getLineOverrides();
                    ovrd.setQuantity(priceData.getQuantity());
                    ovrd.setBasisName(priceData.getBasis());
                    ovrd.setFormula(priceData.getFormula());
                    Double price = priceData.getUpdatedPrice();
                    if (price != null) {
                        ovrd.setPrice(price);
                        // The override flag is set by comparing the new price with the line's unit
                        // price. For example, unit price 10.0 and updated 12.5 gives true, while
                        // an updated price of 10.0 clears it.
                        line.setPriceOverride(isPriceChanged(price, line.getUnitPrice()));
                    }
                    Double gp = priceData.getGpOverride();
                    if (gp != null) {
                        // Which GP field is written depends on the selected view: PrcCogsGp writes
                        // the COGS GP, and every other view (or no view) writes the commission GP.
                        if (selectedView != null && selectedView.getViewType() == OrderView.ViewType.PrcCogsGp) {
                            ovrd.setGpCogs(gp);
                        }
                        else {
                            ovrd.setGpComm(gp);
                        }
                    }
                    else {
                        // With no GP in the response, the same field is reset to the line's own
                        // GP, dropping any earlier GP override.
                        if (selectedView != null && selectedView.getViewType() == OrderView.ViewType.PrcCogsGp) {
                            ovrd.setGpCogs(line.getGpCogs());
                        }
                        else {
                            ovrd.setGpComm(line.getGpComm());
                        }
                    }

                    adapter.notifyItemChanged(position);
                }
            }
        }
        else {
            getStateView().showError();
        }
    }

    private void onQuantityChanged(ItemViewEvent<OrderLineViewHolders.LineViewHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        int position = event.getAdapterPosition();
        // Text that does not parse becomes 0. Nothing is sent unless the quantity differs from the
        // current override quantity.
        int qty = StringUtils.parseIntOrZero(event.getSourceViewValue());
        char sellPackCode = getSellPackRuleCode();
        if (qty != line.getLineOverrides().getQuantity()) {
            // Under sell-pack rule 'F' the quantity must be a whole multiple of the pack size.
            // With a pack of 6, 10 leaves 4 and is rejected, while 12 passes.
            if (sellPackCode == 'F') {
                int packQty = line.getSellPackQty();
                if (qty % packQty != 0) {
                    // The row is redrawn so the typed value is replaced by the stored quantity
                    // before the message is shown.
                    adapter.notifyItemChanged(event.getAdapterPosition());
                    String message = getResources().getString(R.string.msg_bad_ovrd_qty, packQty);
                    OptionDialogFragment.newInfoDialog(getFragmentManager(), -1, message);
                    return;
                }
            }
            PriceOverride override = createOverride(line);
            // Quantity overrides also carry the release id and line item id, and the cost is
            // always the COGS cost.
            override.setReleaseId(orderEditor.getRelease().getOrder().getOrderReleaseId());
            override.setLineItemId(line.getLineOverrides().getLineItemId());
            override.setQuantity(qty);
            override.setCost(line.getCogsCost());
            submitOverride(override, position);
        }
    }

    private void editItemNote(ItemViewEvent<OrderLineViewHolders.LineViewHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        int position = event.getAdapterPosition();
        String note = line.getLineOverrides().getProductComment();
        // The row position rides in the dialog's extras so onTextEntered knows which line to
        // update.
        TextInputDialog.show(getFragmentManager(), R.string.title_edit_item_note,
                TextInputDialog.InputMode.MULTI_LINE, note, "edit_note", this)
                .getExtras().putInt("adapter_pos", position);
    }

    private void onPriceChanged(ItemViewEvent<OrderLineViewHolders.LineViewHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        OrderLineOverrides overrides = line.getLineOverrides();
        int position = event.getAdapterPosition();
        String textPrice = event.getSourceViewValue();

        boolean bResetPrice = false;
        // Blank text with no price override in place just redraws the row; blank text over an
        // existing override asks the server to reset the price.
        if (StringUtils.isAnyBlank(textPrice)) {
            if (!line.getPriceOverride()) {
                adapter.notifyItemChanged(position);
                return;
            }
            else {
                bResetPrice = true;
            }
        }

        // Non-numeric text becomes 0. A typed price is sent only when it differs exactly from the
        // current override price.
        double price = StringUtils.parseDoubleOrZero(textPrice);
        if (bResetPrice || isPriceChanged(price, overrides.getPrice())) {
            PriceOverride override = createOverride(line);
            override.setQuantity(overrides.getQuantity());
            override.setCost(line.getCogsCost());
            if (bResetPrice) {
                // A reset sends ids but no price override; a new price sends the price but no ids.
                override.setLineItemId(line.getLineOverrides().getLineItemId());
                override.setReleaseId(orderEditor.getRelease().getOrder().getOrderReleaseId());
            }
            else {
                override.setPriceOverride(price);
            }
            submitOverride(override, position);
        }
    }

    private void onGpChanged(ItemViewEvent<OrderLineViewHolders.LineViewHolder> event, boolean bCogsGp) {
        OrderLine line = event.getItemHolder().getLine();
        int position = event.getAdapterPosition();
        String textGp = event.getSourceViewValue();
        double gp = StringUtils.parseDoubleOrZero(textGp);
        // The typed GP is compared with the line's own GP, not with an override, so re-entering
        // the original value sends nothing.
        double origGp = bCogsGp ? line.getGpCogs() : line.getGpComm();
        if (gp != origGp) {
            PriceOverride override = createOverride(line);
            override.setGpOverride(gp);
            override.setCost(bCogsGp ?
                    line.getCogsCost() : line.getCommCost());
            submitOverride(override, position);
        }
    }

    private void onFormulaChanged(ItemViewEvent<OrderLineViewHolders.LineViewHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        OrderLineOverrides overrides = line.getLineOverrides();
        int position = event.getAdapterPosition();
        String formula = event.getSourceViewValue();

        String basis = overrides.getBasisName();
        // Nothing is sent when the formula matches the current override formula.
        if (!formula.equals(overrides.getFormula())) {
            PriceOverride override = createOverride(line);
            if (StringUtils.isAnyBlank(basis))
                basis = line.getBasisName();
            // A cost is attached only for the two order bases; for any other basis the cost is
            // left unset.
            if ("Order COGS".equals(basis))
                override.setCost(line.getCogsCost());
            else if ("Order Comm".equals(basis))
                override.setCost(line.getCommCost());
            override.setBasis(basis);
            override.setFormula(formula);
            submitOverride(override, position);
        }
    }

    private void pickBasis(ItemViewEvent<OrderLineViewHolders.LineViewHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        List<String> basisList = line.getBasisNames();
        String selected = line.getLineOverrides().getBasisName();
        // Stays -1 when the current basis is not in the line's list; that value is passed to the
        // dialog as the checked index.
        int basisIndex = -1;
        int position = 0;
        for (String basis : basisList) {
            if (basis.equals(selected)) {
                basisIndex = position;
                break;
            }
            position++;
        }
        // The adapter position is encoded in the tag because the choice callback gets only the tag
        // and the chosen index.
        String tag = String.format("%s:%d", "sel_basis", event.getAdapterPosition());
        SingleChoiceDialog.show(getFragmentManager(), R.string.title_select_basis, basisList,
                basisIndex, tag, this);
    }

    private void applyBasis(int adapterPosition, int newBasisIndex) {
        OrderLine line = adapter.getLineAt(adapterPosition);
        OrderLineOverrides overrides = line.getLineOverrides();
        List<String> basisList = line.getBasisNames();

        // An index outside the list gives null, and then nothing is sent.
        String newBasis = newBasisIndex >= 0 && newBasisIndex < basisList.size() ?
                basisList.get(newBasisIndex) : null;
        if (newBasis != null && !newBasis.equals(overrides.getBasisName())) {
            PriceOverride override = createOverride(line);
            String value = overrides.getFormula();
            // The current formula is kept with the new basis: the override's formula if set,
            // otherwise the line's.
            if (StringUtils.isAnyBlank(value))
                value = line.getFormula();
            if ("Order COGS".equals(newBasis))
                override.setCost(line.getCogsCost());
            else if ("Order Comm".equals(newBasis))
                override.setCost(line.getCommCost());
            override.setBasis(newBasis);
            override.setFormula(value);
            submitOverride(override, adapterPosition);
        }
    }

    private void addItem() {
        ProductSearchFragment fragment = new ProductSearchFragment();
        getNavigator().pushFragment(fragment);
    }

    private void submitOverride(PriceOverride override, int adapterPosition) {
        Loader loader = OrderManager.changePrice(override);
        // The position comes back as the result tag, so the reply is applied to the same row.
        loader.setTag(adapterPosition);
        getStateView().showLoading();
        getFragmentLoaderManager().addLoader(loader, REQ_PRICE_OVERRIDE);
    }

    private OrderEditActivity getEditActivity() {
        // Assumes the host is an OrderEditActivity; any other host makes this cast throw.
        return (OrderEditActivity)getActivity();
    }

    private void refreshOrder() {
        boolean bForceScroll = false;
        // A pending comment is added as a line with id "N" and product id "C", with overrides as
        // a new line gets them. It goes into the release's own list, so it is later counted as a
        // change.
        String comment = orderEditor.takeComment();
        if (!StringUtils.isAnyBlank(comment)) {
            OrderLine line = new OrderLine();
            line.setLineItemId("N");
            line.setProductId("C");
            line.setProductDescription(comment);
            OrderLineOverrides lineOverrides = new OrderLineOverrides();
            lineOverrides.setLineItemId(line.getLineItemId());
            lineOverrides.setPrice(line.getUnitPrice());
            line.setLineOverrides(lineOverrides);

            orderEditor.getRelease().getOrderLines().add(line);
            bForceScroll = true;
        }

        // The list is reloaded after any comment line is appended, so the new line appears and the
        // scroll can reach it.
        orderIdView.setText(orderEditor.getOrder().getOrderId());
        adapter.setLines(orderEditor.getRelease().getOrderLines());
        if (bForceScroll) {
            Recyclers.scrollToListPosition(recyclerView, adapter.getItemCount() - 1);
        }

        // A line waiting in the session is saved at once together with the other changes;
        // saveOrder marks that save so the result reloads the list.
        OrderLine line = orderEditor.takeNewLine();
        if (line != null) {
            saveOrder(line);
        }
    }

    private void loadOrderViews() {
        User user = SessionManager.getUser();
        if (CollectionUtils.isNotEmpty(user.getOrderViews())) {
            // The user's list is copied before the default view is put first, so the list held by
            // the user object is not changed here.
            orderViews = new ArrayList<>(user.getOrderViews());
            orderViews.add(0, OrderView.defaultView());
            if (selectedView == null) {
                // Falls back to the default view only when nothing was restored from saved state.
                selectedView = orderViews.get(0);
            }
            changeViewButton.setVisibility(View.VISIBLE);
            changeViewButton.setText(selectedView.getViewName());
            changeViewButton.setOnClickListener(this);
        }
        else {
            changeViewButton.setVisibility(View.GONE);
        }
    }

    private void showViewPicker() {
        OrderViewSelectionDialog.show(getFragmentManager(), orderViews, selectedView, this);
    }

    private char getSellPackRuleCode() {
        User usr = SessionManager.getUser();
        // With no user or a blank rule the code is 'N'; otherwise it is the rule's first
        // character. Only 'F' changes behaviour, in onQuantityChanged.
        String rule = usr != null ? usr.getSellPackRule() : null;
        if (StringUtils.isAnyBlank(rule)) {
            return 'N';
        }
        else {
            return rule.charAt(0);
        }
    }

    private void deleteItems(List<Integer> selection) {
        if (!CollectionUtils.isEmpty(selection)) {
            List<OrderLine> lines = orderEditor.getRelease().getOrderLines();
            // Removes from the highest selected position down, so earlier removals do not shift
            // positions not yet removed. For example, with [1, 3], 3 goes first and then 1; going
            // forward would remove 1 and then the row that started at 4.
            for (int i=selection.size()-1; i>=0; i--) {
                OrderLine removed = lines.remove(selection.get(i).intValue());
                // Removed lines are kept in the session so buildOrderRelease can send them as
                // deletions.
                orderEditor.addDeletedLine(removed);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void saveOrder(OrderLine line) {
        // A line is passed only when one is being added; that is also the tag the save result
        // reads.
        boolean scroll = line != null;
        OrderRelease release = buildOrderRelease(line);

        if (release != null) {
            Loader loader = OrderManager.updateOrderLines(release);
            loader.setTag(scroll);
            getStateView().showLoading();
            getFragmentLoaderManager().addLoader(loader, REQ_SUBMIT_ORDER);
        }
        else if (!scroll) {
            confirmExit(true);
        }
    }

    private OrderRelease buildOrderRelease(OrderLine addedLine) {
        // Returns null when there is no release or nothing changed; confirmExit uses that as its
        // unsaved-changes test.
        OrderRelease retVal = null;
        OrderRelease originalRelease = orderEditor.getRelease();
        if (originalRelease != null) {
            OrderRelease change = new OrderRelease();
            boolean hasChanges = false;

            // copy order data, generate overrides
            Pair<Boolean,Order> orderCopy = copyOrder(originalRelease.getOrder());
            // Flags are OR-ed, so one changed field anywhere makes the whole release count as
            // changed.
            hasChanges |= orderCopy.first;
            change.setOrder(orderCopy.second);

            // copy line data, generate overrides
            List<OrderLine> lines = new ArrayList<>();
            for (OrderLine line : originalRelease.getOrderLines()) {
                Pair<Boolean,OrderLine> itemCopy = copyOrderLine(line);
                hasChanges |= itemCopy.first;
                lines.add(itemCopy.second);
            }
            if (addedLine != null) {
                lines.add(addedLine);
                hasChanges = true;
            }

            // examine detected deletions
            for (OrderLine deleted : orderEditor.getDeletedLines()) {
                // Deleted lines whose id is "N" are left out, so a comment line added and then
                // deleted counts as no change.
                if (!"N".equals(deleted.getLineItemId())) {
                    OrderLineOverrides overrides = deleted.getLineOverrides();
                    // The stored line's overrides are cleared in place down to the delete flag;
                    // doing this again on a later call gives the same result.
                    overrides.setPrice(null);
                    overrides.setLineItemId(null);
                    overrides.setProductComment(null);
                    overrides.setQuantity(0);
                    overrides.setBasisName(null);
                    overrides.setFormula(null);
                    overrides.setClearPrice(false);
                    overrides.setDeleteProduct(true);
                    lines.add(deleted);
                    hasChanges = true;
                }
            }
            change.setOrderLines(lines);
            retVal = hasChanges ? change : null;
        }
        return retVal;
    }

    private Pair<Boolean,Order> copyOrder(Order original) {
        boolean hasChanges = false;
        Order copy = new Order();
        // Every order field is copied as it is; only the overrides below decide whether the order
        // counts as changed.
        copy.setOrderReleaseId(original.getOrderReleaseId());
        copy.setOrderId(original.getOrderId());
        copy.setBillToCustomerId(original.getBillToCustomerId());
        copy.setBillToCustomerName(original.getBillToCustomerName());
        copy.setShipToCustomerId(original.getShipToCustomerId());
        copy.setShipToCustomerName(original.getShipToCustomerName());
        copy.setShipBranch(original.getShipBranch());
        copy.setSalesBranch(original.getSalesBranch());
        copy.setOrderDate(original.getOrderDate());
        copy.setRequestedDate(original.getRequestedDate());
        copy.setShipDate(original.getShipDate());
        copy.setWriter(original.getWriter());
        copy.setOrderedBy(original.getOrderedBy());
        copy.setShipVia(original.getShipVia());
        copy.setCustomerPo(original.getCustomerPo());
        copy.setTotal(original.getTotal());
        copy.setTaxAmount(original.getTaxAmount());
        copy.setFreightAmount(original.getFreightAmount());
        copy.setHandlingAmount(original.getHandlingAmount());
        copy.setSubtotalAmount(original.getSubtotalAmount());
        copy.setShippingInstructions(original.getShippingInstructions());
        copy.setInternalNotes(original.getInternalNotes());
        copy.setOrderStatus(original.getOrderStatus());
        copy.setBalance(original.getBalance());
        copy.setDiscountAmount(original.getDiscountAmount());
        copy.setDiscountTerms(original.getDiscountTerms());
        copy.setArAge(original.getArAge());
        copy.setShipments(original.getShipments());
        copy.setExpiredBid(original.isExpiredBid());
        copy.setSignature(original.getSignature());
        copy.setUpdateOrderCompare(original.getUpdateOrderCompare());
        copy.setReleaseNumber(original.getReleaseNumber());

        // copy order overrides
        OrderOverrides oovrOrig = original.getOrderOverrides();
        OrderOverrides oovrCopy = new OrderOverrides();
        if (oovrOrig != null) {
            // Each override field is kept only when it differs from the order's own value, so
            // unchanged fields stay unset.
            if (isStringChanged(oovrOrig.getCustomerPo(), original.getCustomerPo())) {
                oovrCopy.setCustomerPo(oovrOrig.getCustomerPo());
                hasChanges = true;
            }
            if (isStringChanged(oovrOrig.getReleaseNumber(), original.getReleaseNumber())) {
                oovrCopy.setReleaseNumber(oovrOrig.getReleaseNumber());
                hasChanges = true;
            }
            // Dates count as changed only when they fall on different calendar days, so two times
            // on the same day are not a change.
            if (isDateChanged(oovrOrig.getRequiredDate(), original.getRequestedDate())) {
                oovrCopy.setRequiredDate(oovrOrig.getRequiredDate());
                hasChanges = true;
            }
            if (isStringChanged(oovrOrig.getShipVia(), original.getShipVia())) {
                oovrCopy.setShipVia(oovrOrig.getShipVia());
                hasChanges = true;
            }
            if (isStringChanged(oovrOrig.getOrderStatus(), original.getOrderStatus())) {
                oovrCopy.setOrderStatus(oovrOrig.getOrderStatus());
                hasChanges = true;
            }
            if (isStringChanged(oovrOrig.getShippingInstructions(), original.getShippingInstructions())) {
                oovrCopy.setShippingInstructions(oovrOrig.getShippingInstructions());
                hasChanges = true;
            }
            if (isStringChanged(oovrOrig.getInternalNotes(), original.getInternalNotes())) {
                oovrCopy.setInternalNotes(oovrOrig.getInternalNotes());
                hasChanges = true;
            }
        }
        // The customer PO and release number are filled from the order when they are not
        // overridden, so the copy carries a value for them either way.
        if (oovrCopy.getCustomerPo() == null) {
            oovrCopy.setCustomerPo(original.getCustomerPo());
        }
        if (oovrCopy.getReleaseNumber() == null) {
            oovrCopy.setReleaseNumber(original.getReleaseNumber());
        }
        copy.setOrderOverrides(oovrCopy);
        return new Pair<>(hasChanges, copy);
    }

    private Pair<Boolean,OrderLine> copyOrderLine(OrderLine origItem) {
        OrderLine copyItem = new OrderLine();
        copyItem.setProductId(origItem.getProductId());
        copyItem.setLineItemId(origItem.getLineItemId());
        copyItem.setProductDescription(origItem.getProductDescription());
        copyItem.setProductComment(origItem.getProductComment());
        copyItem.setOrderQuantity(origItem.getOrderQuantity());
        copyItem.setOrderUom(origItem.getOrderUom());
        copyItem.setUnitPrice(origItem.getUnitPrice());
        copyItem.setExtendedPrice(origItem.getExtendedPrice());
        copyItem.setCogsCost(origItem.getCogsCost());
        copyItem.setCommCost(origItem.getCommCost());
        copyItem.setCogsBasis(origItem.getCogsBasis());
        copyItem.setCommBasis(origItem.getCommBasis());
        copyItem.setGpCogs(origItem.getGpCogs());
        copyItem.setGpComm(origItem.getGpComm());
        copyItem.setAvailQuantity(origItem.getAvailQuantity());
        copyItem.setAvailUom(origItem.getAvailUom());
        copyItem.setAvailDate(origItem.getAvailDate());
        copyItem.setAvailCustomMessage(origItem.getAvailCustomMessage());
        copyItem.setStockStatus(origItem.getStockStatus());
        copyItem.setCustomerPartNumber(origItem.getCustomerPartNumber());
        copyItem.setShipQuantity(origItem.getShipQuantity());
        copyItem.setThumbnailURL(origItem.getThumbnailURL());
        copyItem.setPriceUom(origItem.getPriceUom());
        copyItem.setSellPackQty(origItem.getSellPackQty());
        copyItem.setDefaultUom(origItem.getDefaultUom());
        copyItem.setPriceOverride(origItem.getPriceOverride());
        copyItem.setBasisName(origItem.getBasisName());
        copyItem.setFormula(origItem.getFormula());
        copyItem.setBasisNames(origItem.getBasisNames());
        // A line with id "N" counts as changed whatever its overrides hold.
        boolean hasChanges = "N".equals(copyItem.getLineItemId());

        // copy overrides
        OrderLineOverrides ovrOrig = origItem.getLineOverrides();
        OrderLineOverrides ovrCopy = new OrderLineOverrides();
        if (ovrOrig != null) {
            if (isPriceChanged(ovrOrig.getPrice(), origItem.getUnitPrice())) {
                ovrCopy.setPrice(ovrOrig.getPrice());
                hasChanges = true;
            }
            if (ovrOrig.getQuantity() != origItem.getOrderQuantity()) {
                ovrCopy.setQuantity(ovrOrig.getQuantity());
                hasChanges = true;
            }
            // The line item id is always filled, from the override when it differs and from the
            // line otherwise, so each returned line can be matched.
            if (isStringChanged(ovrOrig.getLineItemId(), origItem.getLineItemId())) {
                ovrCopy.setLineItemId(ovrOrig.getLineItemId());
                hasChanges = true;
            }
            else {
                ovrCopy.setLineItemId(origItem.getLineItemId());
            }
            // The clear-price and delete flags count as changes whenever they are set.
            if (ovrOrig.getClearPrice()) {
                ovrCopy.setClearPrice(true);
                hasChanges = true;
            }
            if (isStringChanged(ovrOrig.getBasisName(), origItem.getBasisName())) {
                ovrCopy.setBasisName(ovrOrig.getBasisName());
                hasChanges = true;
            }
            if (isStringChanged(ovrOrig.getFormula(), origItem.getFormula())) {
                ovrCopy.setFormula(ovrOrig.getFormula());
                hasChanges = true;
            }
            if (isStringChanged(ovrOrig.getProductComment(), origItem.getProductComment())) {
                ovrCopy.setProductComment(ovrOrig.getProductComment());
                hasChanges = true;
            }
            if (ovrOrig.getDeleteProduct()) {
                ovrCopy.setDeleteProduct(true);
                hasChanges = true;
            }
        }
        // The copied overrides hold only the fields that differed, plus the line item id.
        copyItem.setLineOverrides(ovrCopy);
        return new Pair<>(hasChanges, copyItem);
    }

    private boolean isStringChanged(String newVal, String curVal) {
        // Treats null as a value: (null, null) gives false, while ("A", null) and (null, "A") both
        // give true.
        boolean retVal = true;
        if (newVal == null && curVal == null) {
            retVal = false;
        }
        else if (curVal != null && curVal.equals(newVal)) {
            retVal = false;
        }
        return retVal;
    }

    private boolean isPriceChanged(Double newVal, Double curVal) {
        // Uses Double.equals, so values must match exactly, and null against a number counts as
        // changed.
        boolean retVal = true;
        if (newVal == null && curVal == null) {
            retVal = false;
        }
        else if (curVal != null && curVal.equals(newVal)) {
            retVal = false;
        }
        return retVal;
    }

    private boolean isDateChanged(Date newVal, Date curVal) {
        // Null on one side only counts as a change; two non-null dates are compared by calendar
        // day.
        boolean retVal = true;
        if (newVal == null && curVal == null) {
            retVal = false;
        }
        else if (curVal != null && newVal != null && isSameDay(newVal, curVal)) {
            retVal = false;
        }
        return retVal;
    }

    private boolean isSameDay(Date d1, Date d2) {
        // Both dates are read in the default time zone, and only year, month and day of month are
        // compared.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    private PriceOverride createOverride(OrderLine line) {
        String customerId = SessionManager.getCustomerId();
        User user = SessionManager.getUser();
        // The branch is empty text when no user is in the session.
        String branchId = user != null ? user.getHomeBranch() : "";
        OrderLineOverrides ovr = line.getLineOverrides();
        PriceOverride priceOverride = new PriceOverride();
        priceOverride.setCustomerId(customerId);
        priceOverride.setBranchId(branchId);
        priceOverride.setProductId(line.getProductId());
        // The quantity starts as the line's current override quantity; callers then add the field
        // being changed.
        priceOverride.setQuantity(ovr.getQuantity());
        return priceOverride;
    }

    private void confirmExit(boolean force) {
        // Unless forced, any pending change raises the discard dialog, whose answer comes back
        // through onOptionSelected.
        if (!force && buildOrderRelease(null) != null) {
            OptionDialogFragment.newDiscardChangesDialog(getFragmentManager(), "DISCARD").setResultListener(this);
        }
        else {
            getEditActivity().finishWithResultOk();
        }
    }
}
