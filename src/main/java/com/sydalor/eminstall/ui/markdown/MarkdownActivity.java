/*
 * Shows a markdown document kept as a raw resource. onCreate reads the resource id from the
 * launching intent's extras and loads that raw resource as UTF-8 text through loadMarkdown. It
 * then renders the text into the markdown text view with Markwon.
 */
package com.sydalor.eminstall.ui.markdown;

import android.os.Bundle;
import android.widget.TextView;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.activity.ToolbarActivity;

import ru.noties.markwon.Markwon;

import java.io.InputStream;

import kotlin.text.Charsets;

public final class MarkdownActivity extends ToolbarActivity {

  public static final Companion Companion = new Companion();
  public static final String EXTRA_MARKDOWN_RES_ID = "markdownResId";

  public static final class Companion {

    private Companion() {
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_markdown);

    int markdownResId = getIntent().getIntExtra(EXTRA_MARKDOWN_RES_ID, -1);

    // A missing extra comes back as -1, and any id of zero or below returns early, leaving the
    // inflated layout with no rendered text.
    if (markdownResId <= 0) {
      return;
    }

    TextView markdownTextView = findViewById(R.id.markdown);

    String markdown = loadMarkdown(markdownResId);

    Markwon.setMarkdown(markdownTextView, markdown);
  }

  private String loadMarkdown(int markdownResId) {
    try (InputStream is = getResources().openRawResource(markdownResId)) {
      int size = is.available();

      // Read the entire raw resource into a local byte array
      byte[] buffer = new byte[size];

      is.read(buffer);

      return new String(buffer, Charsets.UTF_8);
    } catch (Throwable thrown) {
      // Any failure, including an IOException from opening or reading the resource, leaves
      // loadMarkdown unchanged without a throws clause.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows the original exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
