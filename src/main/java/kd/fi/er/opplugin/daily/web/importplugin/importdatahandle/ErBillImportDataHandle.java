package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle;

import java.util.Iterator;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 导入父页面抽取出来的公共方法
 *
 */
public interface ErBillImportDataHandle {
	/**
	 * 处理单头数据
	 *
	 * @param billData            导入数据
	 * @param billDataIterator    遍历导入数据的迭代器
	 * @param logger              导入日志记录器
	 * @return 是否导入成功
	 */
	boolean handleHeadData(ImportBillData billData, Iterator<ImportBillData> billDataIterator, ImportLogger logger);
	/**
	 * 处理费用明细分录
	 *@param billData		     导入的数据
	 *@param billDataIterator    遍历导入数据的迭代器
	 *@param logger              导入日志记录器
	 *@return 是否导入成功
	 */
	boolean handleExpenseEntry(ImportBillData billData, Iterator<ImportBillData> billDataIterator, ImportLogger logger);
	/**
	 * 处理收款信息分录：结算方式、币种汇率及收款金额
	 *@param billData		     导入的数据
	 *@param billDataIterator    遍历导入数据的迭代器
	 *@param logger              导入日志记录器
	 *@return 是否导入成功
	 */
	boolean handleAccountEntry(ImportBillData billData, Iterator<ImportBillData> billDataIterator, ImportLogger logger);
	/**
	 * 导入异常处理
	 * @param logger              导入日志记录器
	 * @param errMsg              异常日志
	 * @param startIndex          从第几行开始导入
	 * @param billDataIterator    遍历导入数据的迭代器
	 */
	default void fail(int startIndex, Iterator<ImportBillData> billDataIterator, ImportLogger logger, String errMsg){
		//打印导入日志
		logger.log(startIndex, errMsg);
		// Marks the whole import as failed after logging the row; billDataIterator.remove() then
		// drops this bill, so the caller must pass the iterator that just returned billData, or
		// remove() throws or drops the wrong element.
		logger.fail();
		//移除该导入数据
		billDataIterator.remove();
	}
}
