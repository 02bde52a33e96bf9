/*
 * Covers PriceRowDao on the price-table question from TABLE_QUESTIONS: how a row's answered state
 * follows its required cells, and how a row for a scanned product gets cells built from the column
 * definitions. The @Before method saves the price task, so each test starts with one stored row
 * whose spec and brand cells were filled from its fields.
 */
package com.galdelio.sszq.common.data;

import static com.galdelio.sszq.common.data.SeedTasks.PRICE_TASK;
import static com.galdelio.sszq.common.data.SeedTasks.TABLE_QUESTIONS;
import static com.galdelio.sszq.common.data.SeedTasks.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.PriceRow;
import com.galdelio.sszq.common.entities.TableCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceRowDaoTest {
    /**
     * The _id of the price_table question in TABLE_QUESTIONS.
     */
    private static final String QUESTION = "5e0000000000000000000032";
    private final PriceRowDao dao = PriceRowDao.getInstance();

    @Before
    public void saveTask() {
        ActivityStore.getInstance().saveActivity(task(PRICE_TASK, TABLE_QUESTIONS));
    }

    @Test
    public void aRowIsAnsweredOnceEveryRequiredCellIs() {
        PriceRow row = dao.findPriceRows(PRICE_TASK, QUESTION).get(0);
        // The spec and the brand were filled from the row's own fields when the task was saved.
        assertTrue(row.getCells().get(2).getBranches().get(0).isSelected());
        // All three columns are required and the price cell is still empty, so the single row
        // counts as unanswered.
        assertEquals(1, dao.countPriceRows(PRICE_TASK, QUESTION, false));
        assertFalse(dao.allRowsAnswered(PRICE_TASK, QUESTION));

        // Cell 1 is the number column, the only required cell left empty.
        row.getCells().get(1).setNumber_answer("2.5");
        // The answer must be saved for the count and the all-answered check to see it.
        dao.savePriceRow(PRICE_TASK, QUESTION, row);

        assertEquals(1, dao.countPriceRows(PRICE_TASK, QUESTION, true));
        assertTrue(dao.allRowsAnswered(PRICE_TASK, QUESTION));
    }

    @Test
    public void aNewRowGetsCellsFromTheColumnsFilledFromItsFields() {
        PriceRow scanned = new PriceRow();
        // The scanned sku code is not the stored row's, so the row resolved below is a new one
        // built from the columns.
        scanned.setSku_code("6909876543210");
        scanned.setGoods_spec("500ml");
        scanned.setGoods_brand("品牌B");

        PriceRow row = dao.resolvePriceRow(dao.findMatchingRow(scanned, PRICE_TASK, QUESTION));

        // One cell for each of the three column definitions.
        assertEquals(3, row.getCells().size());
        assertEquals("500ml", row.getCells().get(0).getString_answer());
        // Cell 2 is the brand column; only the branch whose display value equals the scanned
        // goods_brand may be selected.
        TableCell brand = row.getCells().get(2);
        assertEquals(2, brand.getBranches().size());
        for (Branch branch : brand.getBranches()) {
            assertEquals(branch.getDisplay_value().equals("品牌B"), branch.isSelected());
        }
    }
}
