/*
 * Shows each Exchange as one list row: the source text and up to two translations, each with a
 * localized language name and speak and copy buttons. onCreateViewHolder inflates
 * ItemResultBinding into a ResultViewHolder, and onBindViewHolder forwards to bind to fill it.
 * Speak clicks pass the text and its language code to speakListener, while copy clicks pass only
 * the text to copyListener. The item list is read on every bind and by getItemCount.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.ItemResultBinding;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public final class ResultsAdapter extends RecyclerView.Adapter {
    private final List items;
    private final Function2 speakListener;
    private final Function1 copyListener;

    public ResultsAdapter(List items, Function2 onSpeak, Function1 onCopy) {
        Intrinsics.checkNotNullParameter(items, "items");
        Intrinsics.checkNotNullParameter(onSpeak, "onSpeak");
        Intrinsics.checkNotNullParameter(onCopy, "onCopy");
        this.items = items;
        this.speakListener = onSpeak;
        this.copyListener = onCopy;
    }

    /**
     * Keeps the inflated binding so bind can reach the row's views directly.
     */
    public final class ResultViewHolder extends RecyclerView.ViewHolder {
        private final ItemResultBinding binding;

        public ResultViewHolder(ItemResultBinding b) {
            super(b.getRoot());
            Intrinsics.checkNotNullParameter(b, "b");
            this.binding = b;
        }

        public final ItemResultBinding getBinding() {
            return this.binding;
        }
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row view itself.
        ItemResultBinding inflated = ItemResultBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(...)");
        return new ResultViewHolder(inflated);
    }

    public void bind(ResultViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        final com.veltanix.translator.Exchange exchange = (com.veltanix.translator.Exchange) items.get(position);
        // getOrNull gives null for a missing index, so an exchange with zero or one translation
        // binds without error.
        final Translation translation = CollectionsKt.getOrNull(exchange.getTranslations(), 0);
        final Translation translation2 = CollectionsKt.getOrNull(exchange.getTranslations(), 1);
        final Context context = holder.getBinding().getRoot().getContext();
        final ItemResultBinding binding = holder.getBinding();

        // localizedName receives both the language code and the exchange's stored label.
        binding.srcLanguage.setText(LanguageCatalog.instance.localizedName(context, exchange.getSrcCode(), exchange.getSrcLabel()));
        binding.srcText.setText(exchange.getOriginal());
        // The source and first-row listeners are set anew on every bind and capture this
        // position's values, so a recycled row acts on its current item.
        binding.srcSpeak.setOnClickListener(view -> {
            speakListener.invoke(exchange.getOriginal(), exchange.getSrcCode());
        });
        binding.srcCopy.setOnClickListener(view -> {
            copyListener.invoke(exchange.getOriginal());
        });

        String firstLanguage = translation == null ? null : LanguageCatalog.instance.localizedName(context, translation.getCode(), translation.getLabel());
        binding.firstLanguage.setText(firstLanguage == null ? "" : firstLanguage);
        String firstText = translation == null ? null : translation.getText();
        binding.firstText.setText(firstText == null ? "" : firstText);
        // The first translation row stays visible even when no translation exists. Its texts are
        // then "" and its buttons do nothing.
        binding.firstSpeak.setOnClickListener(view -> {
            if (translation != null) {
                speakListener.invoke(translation.getText(), translation.getCode());
            }
        });
        binding.firstCopy.setOnClickListener(view -> {
            if (translation != null) {
                copyListener.invoke(translation.getText());
            }
        });

        // The second row and its divider are shown only when a second translation exists, and
        // hidden otherwise.
        if (translation2 != null) {
            binding.secondLanguage.setText(LanguageCatalog.instance.localizedName(context, translation2.getCode(), translation2.getLabel()));
            binding.secondText.setText(translation2.getText());
            binding.secondSpeak.setOnClickListener(view -> {
                speakListener.invoke(translation2.getText(), translation2.getCode());
            });
            binding.secondCopy.setOnClickListener(view -> {
                copyListener.invoke(translation2.getText());
            });
            binding.secondGroup.setVisibility(0);
            binding.secondDivider.setVisibility(0);
        } else {
            binding.secondGroup.setVisibility(8);
            binding.secondDivider.setVisibility(8);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder creates only ResultViewHolder instances.
        bind((ResultViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
