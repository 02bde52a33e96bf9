package com.galdelio.sszq.common.activities;

import com.galdelio.sszq.common.ServerTestBase;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.network.UserActivityApi;

/**
 * The seed's shelf and price task (a table question and a price question) as the task detail
 * screen stores it: fetched from the server stand-in and saved by ActivityStore.
 */
final class StoredTask {
    static final String ID = "5b0000000000000000000004";
    static final String TABLE_QUESTION = "5e0000000000000000000041";
    static final String PRICE_QUESTION = "5e0000000000000000000042";

    private StoredTask() {
    }

    static UserActivity fetchAndStore() {
        ServerTestBase.Result result = new ServerTestBase.Result();
        UserActivityApi.getInstance().getUserActivityDetail(ID, result);
        ActivityStore.getInstance().saveActivity((UserActivity) result.get().object);
        return ActivityStore.getInstance().getActivity(ID);
    }
}
