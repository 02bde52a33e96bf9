/*
 * Checks that OrderContentDao.resetOrderContent writes zero counts and a zero total to the stored
 * rows of an order question. It reads the order back by its own id rather than trusting the object
 * in memory.
 */
package com.galdelio.sszq.common.data;

import static com.galdelio.sszq.common.data.SeedTasks.ORDER_TASK;
import static com.galdelio.sszq.common.data.SeedTasks.task;
import static org.junit.Assert.assertEquals;

import com.galdelio.sszq.common.entities.OrderContent;
import com.galdelio.sszq.common.entities.OrderRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderContentDaoTest {

    @Test
    public void resettingAnOrderZeroesTheStoredCountsAndTotal() {
        ActivityStore.getInstance().saveActivity(task(ORDER_TASK, null));
        OrderContent order = ActivityStore.getInstance().getActivity(ORDER_TASK).getPaper().getQuestions().get(0)
                .getOrder_content();
        for (OrderRow row : order.getRows()) {
            // Counts of 3 are saved straight through DataSupport so the stored rows are non-zero
            // before the reset; otherwise zeros afterwards would prove nothing.
            row.setCount(3);
        }
        DataSupport.saveAll(order.getRows());

        OrderContentDao.getInstance().resetOrderContent(ORDER_TASK, order);

        OrderContent stored = OrderContentDao.getInstance().findOrderContent(order.getId(), true);
        // A delta of 0 demands exactly zero.
        assertEquals(0, stored.getTotal_price(), 0);
        assertEquals(2, stored.getRows().size());
        for (OrderRow row : stored.getRows()) {
            assertEquals(0, row.getCount());
        }
    }
}
