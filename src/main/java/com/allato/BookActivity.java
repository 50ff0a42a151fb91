/*
 * Loads a book's text, splits it into screen-sized pages and shows them in a swipeable pager,
 * remembering the reading position between sessions. Start-up follows a fixed chain: onCreate
 * defers loadBook. loadPages runs on the worker pool and reads the cached book or downloads it
 * page by page. It then posts makePages to the main thread, which measures the text view and hands
 * splitPages back to the pool. splitPages builds a Pagination, installs the adapter and restores
 * the bookmark. Background tasks share the fields content, fg_full_load, fg_cancel and str_notes,
 * and they touch the UI only through posts to mHandler. A settings panel, night mode, volume-key
 * paging, notes, feedback, rate prompts and ad timing all work on that shared state.
 */
package com.allato;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reader screen that also acts as the click listener for the top-bar buttons, which onClick
 * dispatches by comparing the clicked view against each stored button reference.
 */
@SuppressWarnings("deprecation")
public class BookActivity extends AppCompatActivity implements View.OnClickListener
{
    RelativeLayout  bottomBar;
    LinearLayout    topBar;
    ScrollView      setBar;

    TextView        tvContent;
    TextView        tvContent1;
    TextView        txtSample;
    TextView        txtFont1;
    TextView        txtFont2;
    TextView        txtFont3;
    ImageView       btnBG1;
    ImageView       btnBG2;
    ImageView       btnBG3;
    ImageView       btnBG4;
    ImageView       btnTextUp;
    ImageView       btnTextDown;
    Button          btnApply;
    Button          btnCancel;

    ImageView       btnBack;
    ImageView       btnBookmark;
    ImageView       btnNight;
    ImageView       btnSet;
    ImageView       btnReport;
    ImageView       btnNote;

    TextView        tvCur;
    TextView        tvMax;
    SeekBar         sbPages;

    String          admob_id  = "YOUR_ADMOB_AD_UNIT_ID";
    String          yandex_id = "YOUR_YANDEX_AD_UNIT_ID";

    /**
     * Preference keys for the applied reading settings, read back by readSettings and written by
     * setSettings.
     */
    String          KEY_SET_BG      = "KEY_SET_BG";
    String          KEY_SET_FONT    = "KEY_SET_FONT";
    String          KEY_SET_SIZE    = "KEY_SET_SIZE";

    /**
     * Night mode flag, toggled by the night button. It lives only in memory: setSettings does not
     * store it.
     */
    boolean         fg_night;
    private ViewPager mPager;

    private EndLessAdapter mPagerAdapter;


    SharedPreferences   mPreferences;
    Handler             mHandler;
    ExecutorService     executorService;

    /**
     * Zero-based pager item index. In landscape each pager item shows two Pagination pages, so
     * item i starts at Pagination index 2*i.
     */
    int         current_page;
    /**
     * Previous ViewPager scroll state. onPageScrollStateChanged uses it to detect a completed
     * fling (settling followed by idle), and tapPage uses it to ignore taps while a page is
     * moving.
     */
    int         last_state;
    /**
     * Re-entrancy guard for the seek bar: while a posted jump is pending, further user progress
     * events are dropped.
     */
    boolean     fg_setting_page;

    /**
     * Applied settings used by setTextStyle and setBG; they change only when Apply is pressed or
     * readSettings runs.
     */
    int         textType;
    int         textSize;
    int         textBG;

    /**
     * Working copies edited by the settings panel and shown on txtSample; they are copied into the
     * applied values only by Apply.
     */
    int         textTypeSample;
    int         textSizeSample;
    int         textBGSample;

    /**
     * Layout inputs for Pagination. makePages sets them on the main thread before splitPages reads
     * them on a worker thread.
     */
    int         w;
    int         h;
    float       sm;
    float       ls;
    boolean     pad;
    Pagination  mPagination;
    CharSequence mText;

    /**
     * Character offset into mText of the first character on the current page. The bookmark is
     * stored as this offset rather than a page number, so it still finds the right place after a
     * font or size change repaginates the book.
     */
    int         startText;

    /**
     * Raw book text, normally joined HTML fragments. Cache slot 0 holds this full string once
     * every page has been read.
     */
    String      content = "";
    TextPaint   paint;
    String      book_id;
    int         book_id_int;

    long startTime;

    String      str_notes = "";

    /**
     * Download counters. load_book_max starts at 1 and is raised from each page's navigation
     * block, so the first iteration finds the real page count.
     */
    int         load_book_page;
    int         load_book_max;

    /**
     * Makes sure onCreate schedules the initial load only once.
     */
    boolean     fg_loading = false;

    /**
     * True only when the whole book came from cache slot 0 or every server page was read. It
     * decides whether the pagination state is saved and whether reaching the last page prompts a
     * reload.
     */
    boolean     fg_full_load;

    /**
     * Set by the progress dialog's cancel and stop actions. The download loop checks it before
     * each page, so a page already being fetched still finishes.
     */
    boolean     fg_cancel;

    boolean     yandex_loaded = false;

    /**
     * Landscape two-page mode, read from preferences in onCreate.
     */
    boolean     fg_landscape;

    /**
     * Opens the notes dialog at once with a placeholder message. If str_notes is still empty it
     * fetches the notes on the worker pool, and that task fills the message. Otherwise it reuses
     * the text already fetched during this activity's life.
     */
    public void ShowNotes()
    {
        Log.i("SHOW NOTES", "BOOK:"+ book_id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Примечания");
        builder.setMessage("Загрузка...");
        builder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });

        final AlertDialog pd = builder.create();
        pd.show();

        // An empty result, whether from a failed fetch or a page with no notes, leaves str_notes
        // empty, so the next call fetches again.
        if(str_notes.length() == 0)
        {
            executorService.submit(getNotes(pd));
        }else
        {
            pd.setMessage(str_notes);
        }
    }

    /**
     * Asked from onBackPressed when the saved bookmark differs from the current offset. Add saves
     * startText and closes, No closes, Cancel stays on the page. onPause also stores startText
     * whenever the activity pauses.
     */
    void askBookmark()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Важно");
        builder.setMessage("Добавить закладку?");
        builder.setPositiveButton("Добавить", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                setBookMark(startText);
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.setNeutralButton("Отмена", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        AlertDialog pd = builder.create();
        pd.show();
    }

    /**
     * KEY_ASK_RATE acts as a counter: -1 means never ask again, 0 to 9 are counted up and the
     * method returns, and 10 shows the dialog and resets to 0. Starting from 0, opens one to ten
     * raise it to 10 and the eleventh open shows the prompt. Never and Rate store -1; Later leaves
     * 0, so the cycle starts over.
     */
    void askRate()
    {
        int state = getRateState();
        if(state < 0) return;

        if(state < 10)
        {
            state++;
            setRateState(state);
            return;
        }else
        {
            setRateState(0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_ask_rate_title);
        builder.setMessage(R.string.str_ask_rate_text);
        builder.setPositiveButton(R.string.btn_never, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                setRateState(-1);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_later, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        builder.setNeutralButton(R.string.btn_rate, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                setRateState(-1);
                rateAPP();
                dialogInterface.dismiss();
            }
        });
        AlertDialog pd = builder.create();
        pd.show();
    }

    /**
     * Shown when the reader reaches the end of a partially loaded book. Retrying calls loadBook,
     * which reads already cached single pages from disk and fetches only the pages still missing.
     */
    void askReloadBook()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Книга скачена не полностью");
        builder.setMessage("Попробовать скачать снова?");
        builder.setPositiveButton("Скачать", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                loadBook();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_later, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        AlertDialog pd = builder.create();
        pd.show();
    }

    /**
     * First step of feedback; the send button opens the form built by askSendReport.
     */
    void askReport()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Обратная связь");
        builder.setMessage("Если у Вас есть пожелания, предложения или нарекания по программе," +
                " а так же отдельной книге, то Вы можете написать нам");
        builder.setPositiveButton("Написать", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                askSendReport();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        AlertDialog pd = builder.create();
        pd.show();
    }

    /**
     * Inflates the feedback form and reads its mail and message fields only when Send is pressed,
     * then posts them through doSend on the worker pool so the network call stays off the main
     * thread.
     */
    void askSendReport()
    {
        LayoutInflater factory = LayoutInflater.from(this);
        final View reportView = factory.inflate(R.layout.report_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Обратная связь");
        builder.setView(reportView);
        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                TextView txtMail = reportView.findViewById(R.id.txtMail);
                TextView txtText = reportView.findViewById(R.id.txtMessage);

                executorService.submit(doSend(txtMail.getText().toString(), txtText.getText().toString()));

                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        AlertDialog pd = builder.create();
        pd.show();
    }

    /**
     * Scales by densityDpi relative to the 160 dpi baseline. For example, 4 dp on a 480 dpi screen
     * gives 4 × 3 = 12 px.
     */
    public float convertDpToPixel(float dp)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Volume keys turn pages: up goes forward and down goes back. Both the down and up events are
     * consumed so the system volume never changes, but only the down event moves the page.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN)
                {
                    setPage(1);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN)
                {
                    setPage(-1);
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * A set flag is cleared and nothing else happens; otherwise the ad window is pushed 20 s ahead
     * and loadAD is called.
     */
    void displayInterstitial()
    {
        if(yandex_loaded)
        {
            yandex_loaded = false;
            return;
        }
        resetADLimit();
        loadAD();
    }

    /**
     * Builds a task that POSTs the feedback form, with the book id attached, to the server's
     * report script with a 20 s timeout. A non-200 status, an exception and success each end in a
     * single toast through showError.
     */
    Runnable doSend(final String  str_email, final String  str_text)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.i("SEND","REPOST:"+ str_email +"  TEXT:"+str_text);

                    Connection.Response response = Jsoup.connect("http://" +util.HOST_DOMAIN+"/rep.php")
                            .timeout(20000)
                            .method(Connection.Method.POST)
                            .data("code", "YOUR_SITE_CODE")
                            .data("mail", str_email)
                            .data("text", str_text)
                            .data("id", book_id)
                            .execute();
                    int statusCode = response.statusCode();
                    if (statusCode != 200)
                    {
                        showError("Ошибка соединения");
                        return;
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showError("Ошибка сервера\nПопробуйте повторить через несколько минут");
                    return;
                }

                showError("Ваше сообщение отправлено!");
            }
        };
    }

    /**
     * Builds a task that downloads the notes page for book_id and turns its paragraphs into plain
     * text for the dialog pd. Any failure, including a missing element that makes first() or
     * child(1) throw, shows an error toast and closes the dialog on the main thread.
     */
    Runnable getNotes(final AlertDialog pd)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.i("DESCRIPTION", "ID:"+ book_id);
                    Connection.Response response = Jsoup.connect("http://" +util.HOST_DOMAIN+"/notes.php?id="+ book_id)
                            .timeout(20000)
                            .method(Connection.Method.GET)
                            .execute();

                    int statusCode = response.statusCode();
                    if (statusCode != 200)
                    {
                        showError("Ошибка соединения");
                        return;
                    }

                    response.body();
                    Document doc = response.parse();

                    // The notes are in the second child of the first element with class
                    // letter_nav_bg.
                    Element anotations_block = doc.getElementsByClass("letter_nav_bg").first().child(1);

                    Elements p_tags = anotations_block.select("p");

                    str_notes = "";

                    Element item;
                    // Paragraphs alternate between a label (even index) and its text (odd index).
                    // For p0 = "1" and p1 = "Note", the result is a tab, "1", a period, a tab,
                    // "Note" and a blank line. The loop stops before the final paragraph.
                    for(int i=0;i<p_tags.size()-1;i++)
                    {
                        item = p_tags.get(i);
                        if(i % 2 == 0)
                        {
                            str_notes += "\t"+item.text()+".\t";
                        }else
                        {
                            str_notes += item.text()+"\n\n";
                        }
                    }

                    Log.i("NOTES","TEXT:"+str_notes);

                    // str_notes is written on the worker thread, but the dialog may be updated
                    // only on the main thread, so the message is posted through mHandler.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pd.setMessage(str_notes);
                        }
                    });

                }catch(Exception e)
                {
                    e.printStackTrace();
                    showError("Ошибка сервера\nПопробуйте позже");
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pd.dismiss();
                        }
                    });
                }
            }
        };
    }

    /**
     * Defaults to 0, so the first launch starts the rate counter.
     */
    int getRateState()
    {
        return mPreferences.getInt("KEY_ASK_RATE", 0);
    }

    void initAD()
    {
        resetADLimit();
        loadAD();
    }

    /**
     * Binds the settings panel. Background, size and font buttons change only the sample fields
     * and refresh the preview through setSample, and Apply copies them into the applied settings.
     */
    void initSetBar()
    {
        txtSample = findViewById(R.id.txtSample);

        setBar = findViewById(R.id.setBar);
        // A click listener makes the panel clickable, so taps on its empty areas are taken by the
        // panel instead of the views beneath it.
        setBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("CLICK","SETBAR");
            }
        });
        btnBG1 = findViewById(R.id.btnBG1);
        btnBG1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textBGSample = 1;
                setSample();
            }
        });
        btnBG2 = findViewById(R.id.btnBG2);
        btnBG2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textBGSample = 2;
                setSample();
            }
        });
        btnBG3 = findViewById(R.id.btnBG3);
        btnBG3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textBGSample = 3;
                setSample();
            }
        });
        btnBG4 = findViewById(R.id.btnBG4);
        btnBG4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textBGSample = 4;
                setSample();
            }
        });
        // Size steps are clamped to the range 8 to 48. setTextSize(float) reads the value in sp.
        btnTextDown = findViewById(R.id.btnTextDown);
        btnTextDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textSizeSample--;
                if(textSizeSample < 8) textSizeSample = 8;
                setSample();
            }
        });
        btnTextUp = findViewById(R.id.btnTextUp);
        btnTextUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textSizeSample++;
                if(textSizeSample > 48) textSizeSample = 48;
                setSample();
            }
        });
        // Each font button sets its index (0, 1 or 2) and marks only itself selected. setSample
        // then sets the same selection again from textTypeSample.
        txtFont1 = findViewById(R.id.btnFont1);
        txtFont1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textTypeSample = 0;
                txtFont1.setSelected(true);
                txtFont2.setSelected(false);
                txtFont3.setSelected(false);
                setSample();
            }
        });
        txtFont2 = findViewById(R.id.btnFont2);
        txtFont2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textTypeSample = 1;
                txtFont1.setSelected(false);
                txtFont2.setSelected(true);
                txtFont3.setSelected(false);
                setSample();
            }
        });
        txtFont3 = findViewById(R.id.btnFont3);
        txtFont3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textTypeSample = 2;
                txtFont1.setSelected(false);
                txtFont2.setSelected(false);
                txtFont3.setSelected(true);
                setSample();
            }
        });
        // Size or font changes alter where lines break, so the pagination state kept in
        // preferences is reset and the whole load-and-split chain runs again. A background-only
        // change keeps the pages and just restyles the attached ones through setNightState. Both
        // paths persist the result with setSettings and close the panel.
        btnApply = findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if((textSizeSample != textSize) ||
                        (textTypeSample != textType))
                {
                    textSize = textSizeSample;
                    textType = textTypeSample;
                    textBG = textBGSample;
                    util.resetPaginationState(mPreferences);
                    setTextStyle(tvContent);
                    loadBook();
                }else
                {
                    textBG = textBGSample;
                    setNightState();
                }
                setSettings();
                setBar.setVisibility(View.INVISIBLE);
            }
        });
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setBar.setVisibility(View.INVISIBLE);
            }
        });

    }

    void loadAD()
    {

    }

    /**
     * Prepares a horizontal progress dialog but does not show it here: loadPages shows it only
     * when the full book is not cached. Cancel and stop both set fg_cancel, which the download
     * loop checks between pages.
     */
    void loadBook()
    {
        fg_cancel = false;

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Необходимо подождать");
        pd.setMessage("Загрузка страниц...");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                fg_cancel = true;
            }
        });
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Остановить", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                fg_cancel = true;
            }
        });
        executorService.submit(loadPages(book_id, pd));
    }

    /**
     * Alternative loader that fetches the whole book as a single windows-1251 text file through
     * Ion, caching it in slot 0 and going straight to makePages. If the download returns no
     * result, the method shows an error and closes the activity.
     */
    void loadFile(final String book_id, final ProgressDialog pd)
    {
        Log.i("LOAD FILE", "BOOK ID:"+ book_id);

        content = util.readBookPage(this, book_id, 0);
        if(content.length() == 0)
        {
            String url = "http://" + util.HOST_DOMAIN + "/books_txt/" + book_id + ".txt";
            Ion.with(this)
                    .load(url)
                    .progressHandler(new ProgressCallback()
                    {
                        @Override
                        public void onProgress(long downloaded, long total)
                        {
                            // Progress is shown as a percentage of bytes: 512000 of 1024000
                            // downloaded gives 50.
                            float percent = (float) (downloaded * 100) / total;
                            pd.setProgress((int) percent);
                        }
                    })
                    .asString(Charset.forName("windows-1251"))
                    .setCallback(new FutureCallback<String>()
                    {
                        @Override
                        public void onCompleted(Exception e, String result)
                        {
                            pd.dismiss();
                            if (result != null)
                            {
                                content = result;
                                util.saveBookPage(BookActivity.this, content, book_id, 0);
                                fg_full_load = true;
                                makePages();
                            } else
                            {
                                showError("Ошибка загрузки книги.\nПопробуйте позже");
                                finish();
                            }
                        }
                    });
        }else
        {
            pd.dismiss();
            fg_full_load = true;
            makePages();
        }
    }

    /**
     * Builds the main loading task. A full book in cache slot 0 skips the network entirely.
     * Otherwise pages are taken from per-page cache or downloaded, cleaned, and their text block
     * appended to content. Once every page has been read, the joined text replaces the per-page
     * caches. Whatever the outcome, the task ends by posting makePages, so a partial book is still
     * shown.
     */
    Runnable loadPages(final String book_id, final ProgressDialog pd)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                String html;
                Document doc;
                try
                {
                    Log.i("LOAD PAGES", "BOOK ID:"+ book_id);

                    // Counters are reset on each call so a retry from askReloadBook starts again
                    // from page 1, mostly reading from the per-page cache.
                    load_book_page   = 1;
                    load_book_max    = 1;


                    // content is replaced, not appended to, so a reload cannot duplicate text left
                    // from an earlier attempt.
                    content = util.readBookPage(BookActivity.this, book_id, 0);

                    if(content.length() == 0)
                    {
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pd.show();
                            }
                        });

                        Connection.Response response = null;
                        while(load_book_page <= load_book_max)
                        {
                            // Cancelling leaves the loop between pages. fg_full_load stays false,
                            // so the partial-load toast follows and the reload prompt appears
                            // later.
                            if(fg_cancel) break;

                            html = util.readBookPage(BookActivity.this, book_id, load_book_page);
                            if(html.length() == 0)
                            {
                                Log.i("LOAD PAGES", "BOOK PAGE:" + load_book_page);

                                response = Jsoup.connect("http://" + util.HOST_DOMAIN + "/read_book.php?id=" + book_id + "&p=" + load_book_page)
                                        .timeout(20000)
                                        .method(Connection.Method.GET)
                                        .execute();

                                int statusCode = response.statusCode();
                                // A non-200 page ends the download early and leaves the book
                                // marked as partial.
                                if (statusCode != 200)
                                {
                                    showError("Ошибка соединения");
                                    break;
                                }

                                doc = response.parse();

                                // Forms, images and line-break tags are removed from a freshly
                                // downloaded page before it is cached, so cached pages are already
                                // stripped.
                                Elements elements = doc.getAllElements();
                                for (int i = 0; i < elements.size(); i++)
                                {
                                    Element element = elements.get(i);
                                     if(element.nodeName().equals("form"))
                                    {
                                        element.remove();
                                    }

                                    if(element.nodeName().equals("img"))
                                    {
                                        element.remove();
                                    }

                                    if(element.nodeName().equals("br"))
                                    {
                                        element.remove();
                                    }

                                }
                                html = doc.body().html();
                                // Cached under its page number so a later retry skips the network
                                // for this page.
                                util.saveBookPage(BookActivity.this, html, book_id, load_book_page);

                            } else
                            {
                                Log.i("LOAD PAGES", "BOOK CACHE PAGE:" + load_book_page);
                                doc = Jsoup.parse(html);
                            }

                            // The navigation block's second-to-last child holds the last page
                            // number. For a block of 12 children, child 10's text is parsed into
                            // load_book_max.
                            Element nav = doc.getElementsByClass("navigation").first();
                            Element elementMax = nav.child(nav.children().size()-2);
                            load_book_max = Integer.parseInt(elementMax.text());
                            Log.i("MAX", "MAX:"+ elementMax.text() +"  INT:"+ load_book_max);

                            Element element = doc.getElementsByClass("MsoNormal").first();

                            // Only the first element with class MsoNormal is taken as the page's
                            // text.
                            content += element.html();

                            // The maximum is set on every page because the real page count is
                            // known only after the first page has been parsed.
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    pd.setMax(load_book_max);
                                    pd.incrementProgressBy(1);
                                }
                            });

                            load_book_page++;
                            // After the increment, a value below 3 means only page 1 has been
                            // read, so the removal notice is checked on the first page alone. If
                            // found, the activity shows it and closes.
                            if((load_book_page < 3) && content.contains("Приносим свои извинения за доставленные неудобства"))
                            {
                                showError("Приносим свои извинения за доставленные неудобства\nЭта книга удалена по требованию правообладателя");
                                finish();
                                break;
                            }
                        }

                        // The loop ran past the last page, so every page was read. The joined text
                        // goes to slot 0 and the single-page caches 1..max are deleted.
                        if(load_book_page > load_book_max)
                        {
                            util.saveBookPage(BookActivity.this, content, book_id, 0);
                            for(int k=1;k<=load_book_max;k++)
                            {
                                util.delBookPage(BookActivity.this, book_id, k);
                            }
                            fg_full_load = true;
                        }
                    }else
                    {
                        Log.i("LOAD PAGES", "BOOK CACHE FULL:");
                        fg_full_load = true;
                    }

                }catch(Exception e)
                {
                    e.printStackTrace();
                    // Deletes the cache entry for the page that was being processed when the error
                    // occurred, so a retry fetches that page again.
                    util.delBookPage(BookActivity.this, book_id, load_book_page);
                }


                if(!fg_full_load)showError("Книга загружена не полностью!");

                // Dismissing is wrapped in a try because the dialog may never have been shown
                // (cache hit) or its window may already be gone.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            pd.dismiss();
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        makePages();
                    }
                });
            }
        };
    }

    void loadYandexAD()
    {
        yandex_loaded = false;
    }

    /**
     * Runs on the main thread so the text view already has its measured size. The usable width is
     * the view width minus three 4 dp margins: a 1080 px view at 480 dpi gives 1080 − 36 = 1044.
     * The paint always comes from tvContent, even when the size comes from tvContent1 in
     * landscape. A non-cancelable spinner covers the split, which runs on the worker pool.
     */
    void makePages()
    {
        try
        {
            if(fg_landscape)
            {
                w = tvContent1.getWidth();
                w = w - (int) (convertDpToPixel(4) * 3);
                h = tvContent1.getHeight();
            }else
            {
                w = tvContent.getWidth();
                w = w - (int) (convertDpToPixel(4) * 3);
                h = tvContent.getHeight();
            }
            paint = tvContent.getPaint();
            sm = 1.0f;
            ls = 0.0f;
            pad = true;

            fg_cancel = false;

            final ProgressDialog pd = new ProgressDialog(this);
            pd.setTitle("Необходимо подождать");
            pd.setMessage("Разметка страниц...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);

            pd.show();

            executorService.submit(splitPages(pd));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The bookmark dialog appears only when the saved offset differs from startText; otherwise the
     * normal back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        int last_pos = mPreferences.getInt(String.format(util.KEY_BOOK_MARK, book_id), 0);

        Log.i("BOOKMARK", "LAST:"+ last_pos +"  -  CURRENT:"+ startText);

        if(last_pos != startText)
        {
            askBookmark();
        }else
        {
            super.onBackPressed();
        }
    }

    /**
     * Bookmark, night and settings return after handling and also close the settings panel. The
     * back, report and notes branches fall through the remaining checks, which cannot match
     * because each view matches only one button.
     */
    @Override
    public void onClick(View view)
    {
        if(view == btnBack)
        {
            onBackPressed();
        }

        if(view == btnBookmark)
        {
            setBar.setVisibility(View.INVISIBLE);
            setBookMark(startText);
            return;
        }

        if(view == btnNight)
        {
            setBar.setVisibility(View.INVISIBLE);
            fg_night = !fg_night;
            setNightState();
            return;
        }

        if(view == btnSet)
        {
            if(setBar.getVisibility() == View.VISIBLE)
            {
                setBar.setVisibility(View.INVISIBLE);
            }else
            {
                setBar.setVisibility(View.VISIBLE);
            }
            return;
        }

        if(view == btnReport)
        {
            askReport();
        }

        if(view == btnNote)
        {
            ShowNotes();
        }
    }

    /**
     * Screen setup, book-id check and scheduling of the first load. When landscape is wanted and
     * not yet in effect, the method requests it and returns early: the activity is then recreated
     * in landscape and setup runs on that pass. Portrait is requested on every start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fg_full_load = false;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        fg_landscape = mPreferences.getBoolean(util.KEY_SET_ORIENT, false);
        if(fg_landscape)
        {
            if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Log.i("***START", "SET LANDSCAPE");
                return;
            }
        }else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mHandler = new Handler();
        // Worker pool shared by downloads, notes, feedback and pagination; onDestroy shuts it
        // down.
        executorService = Executors.newFixedThreadPool(5);

        initSetBar();
        tvContent = findViewById(R.id.tvContent);
        tvContent1 = findViewById(R.id.tvContent1);
        topBar = findViewById(R.id.topBar);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnBookmark = findViewById(R.id.btnBookMark);
        btnBookmark.setOnClickListener(this);
        btnNight = findViewById(R.id.btnNight);
        btnNight.setOnClickListener(this);
        btnSet = findViewById(R.id.btnSet);
        btnSet.setOnClickListener(this);
        btnReport = findViewById(R.id.btnReport);
        btnReport.setOnClickListener(this);
        btnNote = findViewById(R.id.btnNote);
        btnNote.setOnClickListener(this);
        bottomBar = findViewById(R.id.bottomBar);
        tvCur = findViewById(R.id.tvCur);
        tvMax = findViewById(R.id.tvMax);
        sbPages = findViewById(R.id.sbPages);
        // The seek bar is 1-based and the pager is 0-based, so progress p shows item p − 1. Only
        // user drags are handled; the setProgress call in onPageSelected reports fromUser false
        // and returns early. The jump is posted and unanimated, and fg_setting_page drops events
        // until it runs.
        sbPages.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser)
            {
                Log.i("SEEK","SEEk:"+ progress +" B:"+ fromUser);

                if(!fromUser) return;

                if(fg_setting_page)return;

                fg_setting_page = true;

                sbPages.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mPager.setCurrentItem(progress - 1, false);

                        fg_setting_page = false;
                    }
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        current_page = 0;
        mPager = findViewById(R.id.mPager);
        // On each page change the counters are updated and startText is set to the first character
        // of the item's first Pagination page (index 2*page in landscape). For a partial book,
        // reaching the final item asks to reload. For example, in landscape with 9 pages, item 4
        // gives (4+1)*2 = 10, not below 9, so the prompt appears; in portrait with 9 pages the
        // prompt appears on item 8.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int page)
            {
                current_page = page;
                tvCur.setText(""+(current_page + 1));
                sbPages.setProgress(current_page + 1);

                bookPage p;
                if(fg_landscape)
                {
                    p = mPagination.get(current_page*2);
                    startText = p.pos;
                }else
                {
                    p = mPagination.get(current_page);
                    startText = p.pos;
                }

                if(!fg_full_load)
                {
                    if(fg_landscape)
                    {
                        if(((current_page + 1) * 2) < mPagination.size()) return;
                    }else
                    {
                        if(current_page < (mPagination.size() - 1)) return;
                    }
                    showError("Необходимо догрузить страницы книги");
                    askReloadBook();
                }

            }

            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
            }

            // Any scroll hides both bars. A settling state followed by idle marks a completed
            // swipe, which is when an ad may be shown.
            @Override
            public void onPageScrollStateChanged(int state)
            {
                bottomBar.setVisibility(View.INVISIBLE);
                topBar.setVisibility(View.INVISIBLE);

                if(last_state == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE)
                {
                    showAD();
                }
                last_state = state;
            }
        });

        book_id = "";
        Intent intent = getIntent();
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if(bundle != null)
            {
                book_id = bundle.getString("BOOK_ID", "");
            }
        }
        // Without a book id there is nothing to load, so the screen closes after 500 ms.
        if(book_id.length() == 0)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    finish();
                }
            }, 500);
            return;
        }

        // The id must be numeric; a non-numeric id closes the screen the same way.
        book_id_int = 0;
        try
        {
            book_id_int = Integer.parseInt(book_id);
        }catch(NumberFormatException e)
        {
            e.printStackTrace();
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    finish();
                }
            }, 500);

            return;

        }

        startText = mPreferences.getInt(String.format(util.KEY_BOOK_MARK, book_id), 0);

        // readSettings must come first: setSample shows the sample copies it fills, and
        // setTextStyle applies the stored values to tvContent.
        readSettings();
        setSample();
        setSettings();
        setTextStyle(tvContent);

        // showAD ignores page turns during the first 20 s after this moment.
        startTime = System.currentTimeMillis();

        initAD();
        askRate();

        if(!fg_loading)
        {
            fg_loading = true;
            // Loading is deferred through the text view's queue instead of starting inside
            // onCreate.
            tvContent.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    loadBook();
                }
            }, 500);
        }
    }

    @Override
    protected void onPause()
    {
        // Saves the reading offset on every pause, so the position is kept even without the
        // back-button dialog.
        setBookMark(startText);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // shutdown stops new tasks from being accepted; tasks already running continue.
        if(executorService != null) executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Tries the store app link first and falls back to the web page when no app handles the market
     * scheme.
     */
    void rateAPP()
    {
        String strAppName = getPackageName();
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + strAppName)));
        } catch (ActivityNotFoundException exp)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + strAppName)));
        }
    }

    /**
     * Defaults are size 14, font 0 and background 1. The samples start equal to the applied
     * values, so Apply with no edits changes nothing but the background path.
     */
    void readSettings()
    {
        textSize = mPreferences.getInt(KEY_SET_SIZE, 14);
        textType = mPreferences.getInt(KEY_SET_FONT, 0);
        textBG = mPreferences.getInt(KEY_SET_BG, 1);

        textBGSample = textBG;
        textTypeSample = textType;
        textSizeSample = textSize;
    }

    /**
     * Reloads the preferences, then sets the earliest next ad time to 20 s from now.
     */
    void resetADLimit()
    {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putLong(util.KEY_AD_TIME, System.currentTimeMillis() + 20000L);
        edit.commit();
    }

    /**
     * Finds the Pagination page containing the saved offset by scanning page starts. With starts
     * 0, 1500 and 3000 and a bookmark of 2000, the first start above it is at i = 2, so i steps
     * back to 1. A bookmark past every start lands on the last page. In landscape the pager item
     * is i / 2, so page 5 opens item 2.
     */
    void restoreBookMark()
    {
        startText = mPreferences.getInt(String.format(util.KEY_BOOK_MARK, book_id), 0);

        Log.i("RESTORE","BOOk mARK:"+ startText);

        int pos;
        for(int i=0;i<mPagination.size();i++)
        {
            pos = mPagination.get(i).pos;

            // first page past the bookmark: step back to the page holding it; else the last page holds it
            if((pos > startText) || (i == (mPagination.size() -1)))
            {
                if((pos > startText) && (i > 0)) i--;
                if(fg_landscape)
                {
                    mPager.setCurrentItem(i / 2);
                }else
                {
                    mPager.setCurrentItem(i);
                }
                Log.i("RESTORE", "SET PAGE:"+i);
                break;
            }
        }
    }

    /**
     * Night mode overrides the chosen background with a flat dark colour. Background values
     * outside 1 to 4 use the first background.
     */
    void setBG(View v)
    {
        if(fg_night)
        {
            v.setBackgroundColor(0xff202020);
        }else
        {
            switch(textBG)
            {
                default:
                case 1:
                    v.setBackgroundResource(R.drawable.bg_text1);
                    break;
                case 2:
                    v.setBackgroundResource(R.drawable.bg_text2);
                    break;
                case 3:
                    v.setBackgroundResource(R.drawable.bg_text3);
                    break;
                case 4:
                    v.setBackgroundResource(R.drawable.bg_text4);
                    break;
            }
        }
    }

    /**
     * Stored per book under the formatted bookmark key; commit writes synchronously before
     * returning.
     */
    void setBookMark(int pos)
    {
        Log.i("SET","PAGE:"+ current_page +" BOOk mARK:"+ pos);
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt(String.format(util.KEY_BOOK_MARK, book_id), pos);
        edit.commit();
    }

    /**
     * Updates the night button icon, then restyles every pager child currently attached. Each
     * child is expected to hold the three page text views looked up below.
     */
    void setNightState()
    {
        //gui
        if(fg_night)
        {
            btnNight.setImageResource(R.drawable.btn_sun);
        }else
        {
            btnNight.setImageResource(R.drawable.btn_night);
        }
        //change page styles
        View v;
        TextView tv;
        int count = mPager.getChildCount();
        for(int i=0;i<count;i++)
        {
            v = mPager.getChildAt(i);

            setBG(v);

            tv = v.findViewById(R.id.tvPageContent);
            setTextStyle(tv);
            tv = v.findViewById(R.id.tvPageContent1);
            setTextStyle(tv);
            tv = v.findViewById(R.id.tvPageContent2);
            setTextStyle(tv);
        }
    }

    /**
     * Used by the volume keys. It does nothing at the first page going back or at the last adapter
     * item going forward, and otherwise scrolls with animation.
     */
    void setPage(int delta)
    {
        if((current_page <= 0) && (delta < 0)) return;

        if((current_page >= mPager.getAdapter().getCount() - 1) && (delta > 0)) return;

        mPager.setCurrentItem(current_page + delta, true);

    }

    /**
     * State 0 stores an empty string. Any other state stores each page's start followed by the
     * last page's end. Starts 0, 1500 and 3000 with a final end of 4200 give "0,1500,3000,4200".
     * splitPages calls it on the worker thread.
     */
    void setPaginationState(int state)
    {
        String str_state = "";
        if(state != 0)
        {
            int size = mPagination.size();
            bookPage p;
            for(int i=0;i<mPagination.size();i++)
            {
                p = mPagination.get(i);
                str_state += p.start +",";
                if(i == (size - 1))
                {
                    str_state += p.end;
                }
            }
        }

        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putString(String.format(util.KEY_BOOK_STATE, book_id), str_state);
        edit.commit();
    }

    void setRateState(int val)
    {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt("KEY_ASK_RATE", val);
        edit.commit();
    }

    /**
     * Refreshes the settings preview from the sample values. The preview loads font files from the
     * app assets, while setTextStyle uses Typeface.create with a family name, so the two can
     * render differently. Unknown indexes fall back to the first font and background.
     */
    void setSample()
    {
        txtSample.setTextSize(textSizeSample);
        //style
        txtFont1.setSelected(false);
        txtFont2.setSelected(false);
        txtFont3.setSelected(false);
        switch(textTypeSample)
        {
            default:
            case 0:
                txtSample.setTypeface(Typeface.createFromAsset(getAssets(), "GabrielaRegular.ttf"));
                txtFont1.setSelected(true);
                break;
            case 1:
                txtSample.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaRegular.ttf"));
                txtFont2.setSelected(true);
                break;
            case 2:
                txtSample.setTypeface(Typeface.createFromAsset(getAssets(), "TimesNewRomanRegular.ttf"));
                txtFont3.setSelected(true);
                break;
        }
        //bg
        switch(textBGSample)
        {
            default:
            case 1:
                txtSample.setBackgroundResource(R.drawable.btn_bg1);
                break;
            case 2:
                txtSample.setBackgroundResource(R.drawable.btn_bg2);
                break;
            case 3:
                txtSample.setBackgroundResource(R.drawable.btn_bg3);
                break;
            case 4:
                txtSample.setBackgroundResource(R.drawable.btn_bg4);
                break;
        }
    }

    /**
     * Persists the applied settings, not the sample copies.
     */
    void setSettings()
    {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt(KEY_SET_SIZE, textSize);
        edit.putInt(KEY_SET_FONT, textType);
        edit.putInt(KEY_SET_BG, textBG);
        edit.commit();
    }

    /**
     * Applies the applied settings to one text view. The size is in sp, unknown font indexes fall
     * back to index 0, and night mode switches to light text.
     */
    void setTextStyle(TextView tv)
    {
        tv.setTextSize(textSize);
        //style
        switch(textType)
        {
            default:
            case 0:
                tv.setTypeface(Typeface.create("Georgia", Typeface.NORMAL));
                break;
            case 1:
                tv.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
                break;
            case 2:
                tv.setTypeface(Typeface.create("Times New Roman", Typeface.NORMAL));
                break;
        }

        //color
        if(fg_night)
        {
            tv.setTextColor(0xfff0f0f0);
        }else
        {
            tv.setTextColor(0xff202020);
        }
    }

    /**
     * Skipped when the app is ad-free and during the first 20 s after onCreate. KEY_AD_TIME holds
     * the earliest time the next ad may appear, so a positive ltime means that time has passed.
     * For example, a limit 1000 ms in the past gives ltime = 1000. The next limit is then set
     * 420000 ms (7 minutes) ahead.
     */
    public void showAD()
    {
        if(util.AD_FREE)return;

        long cur_time = System.currentTimeMillis();
        if((cur_time - startTime) < 20000L)
        {
            Log.i("***ADS", "START DELAY:"+(cur_time - startTime));

            return;
        }

        long limit_time = mPreferences.getLong(util.KEY_AD_TIME, 0);

        Log.i("AD","LAST TIME:"+ limit_time);
        long ltime = cur_time - limit_time;
        Log.i("AD","AD time:" + ltime);

        if(ltime > 0)
        {
                Log.i("AD", "***SHOW AD");
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    displayInterstitial();
                }
            });
            SharedPreferences.Editor edit = mPreferences.edit();
            edit.putLong(util.KEY_AD_TIME, cur_time + 420000L);
            edit.commit();
        }
    }

    /**
     * Posts a long toast through mHandler so it can be called from worker threads. It is also used
     * for success messages.
     */
    void showError(final String err_str)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(BookActivity.this, err_str, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the pagination task. It runs on the worker pool, converts content from HTML into
     * styled text and lays it out with the size and paint that makePages measured. The state is
     * saved only for a fully loaded book. The pager setup is then posted back to the main thread.
     */
    Runnable splitPages(final ProgressDialog pd)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                mText = TextUtils.concat(Html.fromHtml(content));
                mPagination = new Pagination(mText, w, h, paint, sm, ls, pad);

                mPagination.layout(mPreferences, book_id);

                if(fg_full_load)
                {
                    setPaginationState(1);
                }else
                {
                    setPaginationState(0);
                }

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            pd.dismiss();

                            tvCur.setText("1");

                            int pages;
                            if(fg_landscape)
                            {
                                // In landscape each item holds two pages, so 9 Pagination pages
                                // give ceil(9 / 2) = 5 items.
                                pages = (int)Math.ceil((mPagination.size() / 2f));
                                tvMax.setText("" + pages);
                                sbPages.setMax(pages);
                            }else
                            {
                                pages = mPagination.size();
                                tvMax.setText("" + pages);
                                sbPages.setMax(mPagination.size());
                            }


                            // A new adapter is installed each time so a repagination replaces all
                            // pages. restoreBookMark must run after it, since it sets the current
                            // item on this adapter.
                            mPagerAdapter = new EndLessAdapter(BookActivity.this);
                            mPager.setAdapter(mPagerAdapter);
                            restoreBookMark();
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * Ignored unless the pager is idle, so a swipe does not toggle the bars. It closes the
     * settings panel if open and toggles the top and bottom bars together, using the bottom bar's
     * visibility as the current state.
     */
    void tapPage()
    {
        if(last_state == ViewPager.SCROLL_STATE_IDLE)
        {
            Log.i("PAGES","CLICK");

            if(setBar.getVisibility() == View.VISIBLE)
            {
                setBar.setVisibility(View.INVISIBLE);
            }
            if(bottomBar.getVisibility() == View.VISIBLE)
            {
                topBar.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
            }else
            {
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
