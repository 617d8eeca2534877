package app.ui.cards;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.PagedList;

import app.alert.Alert;
import app.alert.AlertDao;
import app.alert.RecordData;
import app.alert.RecordDao;

import org.torladex.vpn.app.incognitovpn.storage.AppDatabase;

/**
 * Exposes alert lists and usage records from AppDatabase as LiveData. They are built once per
 * ViewModel, so they outlive configuration changes.
 */
public class FeatureViewModel extends AndroidViewModel {

    public final LiveData<PagedList<Alert>> adBlockStatusLive;
    public final LiveData<PagedList<Alert>> adBlockFeatureLive;
    public final LiveData<RecordData> adBlockDetailLive;
    public final LiveData<RecordData> dataControlDetailLive;
    public final LiveData<PagedList<RecordData>> adBlockPagedLive;
    public final LiveData<PagedList<RecordData>> dataControlPagedLive;
    public final LiveData<PagedList<RecordData>> adBlockCountLive;
    public final LiveData<PagedList<RecordData>> dataControlCountLive;

    public FeatureViewModel(Application application) {
        super(application);

        AppDatabase db = AppDatabase.getInstance(application);
        AlertDao alertDao = db.getRequestDao();
        RecordDao recordDao = db.getCounterDao();

        // Paged lists are loaded on b.c.a.a.a.e and delivered on b.c.a.a.a.d
        adBlockStatusLive = new b.q.f_2(b.c.a.a.a.e, null, alertDao.findByCategory("ad_blocker"),
                new PagedList.Config(
                50, 50, true,
                50 * 3, Integer.MAX_VALUE
        ), b.c.a.a.a.d, b.c.a.a.a.e).b_4;

        // Like adBlockStatusLive, this pages 50 rows at a time and prefetches 50, with
        // placeholders on. The first load is 50 * 3 = 150 rows, and the maximum size is
        // Integer.MAX_VALUE. It reads the data_control category.
        adBlockFeatureLive = new b.q.f_2(b.c.a.a.a.e, null, alertDao.findByCategory("data_control"),
                new PagedList.Config(
                50, 50, true,
                50 * 3, Integer.MAX_VALUE
        ), b.c.a.a.a.d, b.c.a.a.a.e).b_4;

        // These are single counter records per category. The fragment shows a null record as zero.
        adBlockDetailLive = recordDao.findLiveByType(RecordData.counterKey("ad_blocker"));
        dataControlDetailLive = recordDao.findLiveByType(RecordData.counterKey("data_control"));

        // The daily size series pages 7 rows at a time, with a first load of 7 * 3 = 21 rows.
        adBlockPagedLive = new b.q.f_2(b.c.a.a.a.e, null, recordDao.findPagedByType(RecordData.dailySizeKey("ad_blocker")),
                new PagedList.Config(
                7, 7, true,
                7 * 3, Integer.MAX_VALUE), b.c.a.a.a.d, b.c.a.a.a.e).b_4;

        dataControlPagedLive = new b.q.f_2(b.c.a.a.a.e, null, recordDao.findPagedByType(RecordData.dailySizeKey("data_control")),
                new PagedList.Config(
                7, 7, true,
                7 * 3, Integer.MAX_VALUE), b.c.a.a.a.d, b.c.a.a.a.e).b_4;

        // The daily counters use the same 50-row paging as the alert lists.
        adBlockCountLive = new b.q.f_2(b.c.a.a.a.e, null, recordDao.findPagedByType(RecordData.dailyCounterKey("ad_blocker")),
                new PagedList.Config(
                50, 50, true,
                50 * 3, Integer.MAX_VALUE
        ), b.c.a.a.a.d, b.c.a.a.a.e).b_4;

        dataControlCountLive = new b.q.f_2(b.c.a.a.a.e, null, recordDao.findPagedByType(RecordData.dailyCounterKey("data_control")),
                new PagedList.Config(
                50, 50, true,
                50 * 3, Integer.MAX_VALUE
        ), b.c.a.a.a.d, b.c.a.a.a.e).b_4;
    }
}
