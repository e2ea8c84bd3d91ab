/*
 * Groups three holders that render an ARSummary into account panels: aging buckets, deposits and
 * sales, and credit. Each factory reuses the holder cached in the view's tag or creates and caches
 * one, and returns it behind the shared SummaryBinder interface so callers bind without knowing
 * the holder type. Every bind treats a null summary as zero amounts, and reads the salesperson's
 * hide-prices setting each time, showing "---" for amounts (and, in the credit panel, dates) when
 * it is set.
 */
package com.welviro.oetouch.ui.branchviews;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.managers.SalespersonPrefs;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.usgsainc.oetouch.R;

import java.util.Date;
import java.util.List;

public class SummaryHolders {
    /**
     * Common entry point for the three private holders; each bind accepts a null summary.
     */
    public interface SummaryBinder {
        void bind(final ARSummary summary);
    }

    /**
     * A view must go to only one of these factories: its tag is cast to that factory's holder
     * type, so a tag set by another factory makes the cast throw ClassCastException.
     */
    public static SummaryBinder getAgingHolder(final View view) {
        AgingSummaryHolder holder = (AgingSummaryHolder) view.getTag();
        if(holder == null) {
            holder = new AgingSummaryHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    public static SummaryBinder getDepositsHolder(final View view) {
        DepositsSummaryHolder holder = (DepositsSummaryHolder) view.getTag();
        if(holder == null) {
            holder = new DepositsSummaryHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    public static SummaryBinder getCreditHolder(final View view) {
        CreditSummaryHolder holder = (CreditSummaryHolder) view.getTag();
        if(holder == null) {
            holder = new CreditSummaryHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    /**
     * Fills five values from the summary: four amounts and a days-to-pay count.
     */
    private static class DepositsSummaryHolder extends ViewHolderBase implements SummaryBinder  {
        @UIOutlet(viewId = R.id.deposits_value)
        private TextView depositsView;

        @UIOutlet(viewId = R.id.open_value)
        private TextView openOrdersView;

        @UIOutlet(viewId = R.id.mtd_sales_value)
        private TextView mtdSalesView;

        @UIOutlet(viewId = R.id.ytd_sales_value)
        private TextView ytdSalesView;

        @UIOutlet(viewId = R.id.days_to_pay_value)
        private TextView daysToPayView;

        public DepositsSummaryHolder(View view) {
            super(view);
        }

        @Override
        public void bind(final ARSummary summary) {
            double deposits = 0.0;
            double openOrders = 0.0;
            double mtdSales = 0.0;
            double ytdSales = 0.0;
            double daysToPay = 0.0;
            // A null summary leaves every value at 0.0, which is passed to the formatters rather
            // than hiding the views.
            if(summary != null) {
                deposits = summary.getDeposits();
                openOrders = summary.getOpenOrdersAmount();
                mtdSales = summary.getMtdAmount();
                ytdSales = summary.getYtdAmount();
                daysToPay = summary.getDaysToPay();
            }

            // The setting is read from preferences on every bind, so a changed setting shows on
            // the next bind without recreating the holder.
            if (SalespersonPrefs.loadSettings(depositsView.getContext()).isHidePrices()) {
                depositsView.setText("---");
                openOrdersView.setText("---");
                mtdSalesView.setText("---");
                ytdSalesView.setText("---");
            } else {
                depositsView.setText(NumberFormatter.formatCurrency(deposits));
                openOrdersView.setText(NumberFormatter.formatCurrency(openOrders));
                mtdSalesView.setText(NumberFormatter.formatCurrency(mtdSales));
                ytdSalesView.setText(NumberFormatter.formatCurrency(ytdSales));
            }
            // Days to pay stays visible when prices are hidden, and the cast truncates, so 32.7
            // days shows as 32.
            daysToPayView.setText(NumberFormatter.formatInteger((int)daysToPay));
        }
    }

    /**
     * Fills the credit limit and availability, last sale and last payment with their dates and
     * amounts, and a free-text credit message.
     */
    private static class CreditSummaryHolder extends ViewHolderBase implements SummaryBinder {
        @UIOutlet(viewId = R.id.cred_limit_value)
        private TextView creditLimitView;

        @UIOutlet(viewId = R.id.cred_avail_value)
        private TextView creditAvailView;

        @UIOutlet(viewId = R.id.last_sale_value)
        private TextView lastSaleView;

        @UIOutlet(viewId = R.id.last_sale_amt_value)
        private TextView lastSaleAmtView;

        @UIOutlet(viewId = R.id.last_pay_value)
        private TextView lastPayView;

        @UIOutlet(viewId = R.id.last_pay_amt_value)
        private TextView lastPayAmtView;

        @UIOutlet(viewId = R.id.cred_msg_value)
        private TextView creditMsgView;

        public CreditSummaryHolder(View view) {
            super(view);
        }

        @Override
        public void bind(final ARSummary summary) {
            double creditLimit;    // credit limit and available
            double creditAvail;
            Date lastSale;         // last sale date and amount
            double lastSaleAmt;
            Date lastPay;          // last pay date and amount
            double lastPayAmt;
            String creditMsg = null;       // credit message

            if(summary != null) {
                creditLimit = summary.getCreditLimit();
                creditAvail = summary.getCreditAvail();
                lastSale = summary.getLastSale();
                lastSaleAmt = summary.getLastSaleAmount();
                lastPay = summary.getLastPayment();
                lastPayAmt = summary.getLastPaymentAmount();
                creditMsg = summary.getCreditMessage();
            } else {
                // Without a summary the amounts become 0.0 and the dates null; the message stays
                // null until the check below turns it into an empty string.
                creditLimit = creditAvail = lastSaleAmt = lastPayAmt = 0.0;
                lastSale = lastPay = null;
            }

            final boolean hidePrices = SalespersonPrefs.loadSettings(creditLimitView.getContext()).isHidePrices();
            // Unlike the other panels, hiding prices here also masks the two dates, so all six
            // values read ---.
            if (hidePrices) {
                creditLimitView.setText("---");
                creditAvailView.setText("---");
                lastSaleView.setText("---");
                lastSaleAmtView.setText("---");
                lastPayView.setText("---");
                lastPayAmtView.setText("---");
            } else {
                creditLimitView.setText(NumberFormatter.formatCurrency(creditLimit));
                creditAvailView.setText(NumberFormatter.formatCurrency(creditAvail));
                lastSaleView.setText(NumberFormatter.formatDate(lastSale));
                lastSaleAmtView.setText(NumberFormatter.formatCurrency(lastSaleAmt));
                lastPayView.setText(NumberFormatter.formatDate(lastPay));
                lastPayAmtView.setText(NumberFormatter.formatCurrency(lastPayAmt));
            }

            // Null becomes empty so the replaceAll calls below have a string to work on.
            if(creditMsg == null) {
                creditMsg = "";
            }
            // Plus signs mark line breaks; a doubled plus is replaced first so it yields one
            // break, not two: "Hold++Call office+Ext 4" becomes "Hold", "Call office" and "Ext 4"
            // on three lines.
            creditMsg = creditMsg.replaceAll("\\+\\+", "\n").replaceAll("\\+", "\n");
            creditMsgView.setText(creditMsg);
        }
    }

    /**
     * Shows six aging buckets and a total; the bucket captions are set from the summary's bucket
     * names.
     */
    private static class AgingSummaryHolder extends ViewHolderBase implements SummaryBinder {
        @UIOutlet(viewId = R.id.future_label)
        private TextView futureLabelView;

        @UIOutlet(viewId = R.id.future_value)
        private TextView futureView;

        @UIOutlet(viewId = R.id.current_label)
        private TextView currentLabelView;

        @UIOutlet(viewId = R.id.current_value)
        private TextView currentView;

        @UIOutlet(viewId = R.id.thirty_label)
        private TextView thirtyLabelView;

        @UIOutlet(viewId = R.id.thirty_value)
        private TextView thirtyView;

        @UIOutlet(viewId = R.id.sixty_label)
        private TextView sixtyLabelView;

        @UIOutlet(viewId = R.id.sixty_value)
        private TextView sixtyView;

        @UIOutlet(viewId = R.id.ninety_label)
        private TextView ninetyLabelView;

        @UIOutlet(viewId = R.id.ninety_value)
        private TextView ninetyView;

        @UIOutlet(viewId = R.id.onetwenty_label)
        private TextView onetwentyLabelView;

        @UIOutlet(viewId = R.id.onetwenty_value)
        private TextView onetwentyView;

        @UIOutlet(viewId = R.id.total_value)
        private TextView totalView;

        public AgingSummaryHolder(View view) {
            super(view);
        }

        @Override
        public void bind(final ARSummary summary) {
            final List<String> arBuckets;
            if(summary == null) {
                arBuckets = null;
            } else {
                arBuckets = summary.getArBucketNames();
            }

            // Label order matches getArBucketNames: the first name goes to the future label, the
            // sixth to the onetwenty label.
            final TextView[] labels = new TextView[] {
                    futureLabelView, currentLabelView, thirtyLabelView, sixtyLabelView, ninetyLabelView,
                    onetwentyLabelView
            };

            // At most six names are used; with fewer, the remaining labels keep whatever text they
            // had, e.g. four names set future through sixty and leave ninety and onetwenty
            // unchanged. arBuckets is only read for indexes below n.
            int n = CollectionUtils.size(arBuckets);
            for(int i=0; i<n && i<labels.length; ++i) {
                final String labelText = arBuckets.get(i);
                labels[i].setText(labelText);
            }


            // Values default to 0.0 so a null summary still fills every amount view.
            double future = 0.0, current = 0.0, thirty = 0.0, sixty = 0.0, ninety = 0.0, onetwenty = 0.0, total = 0.0;

            if(summary != null) {
                future = summary.getFuture();
                current = summary.getCurrent();
                thirty = summary.getThirty();
                sixty = summary.getSixty();
                ninety = summary.getNinety();
                onetwenty = summary.getOnetwenty();
                total = summary.getTotal();
            }

            final boolean hidePrices = SalespersonPrefs.loadSettings(futureView.getContext()).isHidePrices();
            // When prices are hidden all seven amounts, including the total, show --- while the
            // bucket labels stay.
            if (hidePrices) {
                futureView.setText("---");
                currentView.setText("---");
                thirtyView.setText("---");
                sixtyView.setText("---");
                ninetyView.setText("---");
                onetwentyView.setText("---");
                totalView.setText("---");
            } else {
                // The total comes straight from getTotal and is not computed here from the six
                // bucket amounts.
                futureView.setText(NumberFormatter.formatCurrency(future));
                currentView.setText(NumberFormatter.formatCurrency(current));
                thirtyView.setText(NumberFormatter.formatCurrency(thirty));
                sixtyView.setText(NumberFormatter.formatCurrency(sixty));
                ninetyView.setText(NumberFormatter.formatCurrency(ninety));
                onetwentyView.setText(NumberFormatter.formatCurrency(onetwenty));
                totalView.setText(NumberFormatter.formatCurrency(total));
            }
        }
    }
}
