/*
 * Hands out a set of named, shared thread pools, one for each kind of background work. Each pool
 * is created on first request and then reused for as long as the class stays loaded. Every public
 * getter reads the static final field of its own private nested holder class. The JVM initializes
 * that holder only when the getter first touches it, so creation is deferred and runs once even
 * under concurrent first calls, with no locking here. Pools share no state with each other, and
 * each size comes from one of the two constants below or from a literal.
 */
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SWCThreadPoolFactory {
    /**
     * Size passed to most pools in this class. Changing it resizes every pool that references it,
     * but only for holders not yet initialized in the running JVM; pools already built keep the
     * size they were given.
     */
    private static final int NTHREADS_CPUBOUND =  5;
    /**
     * Size passed to the common import pool and the multithreaded query pool. The cost-setup query
     * pool also uses 8, but as a literal, so changing this constant does not affect that pool.
     */
    private static final int NTHREADS_IOBOUND = 8;
    /**
     * Pool names passed to ThreadPools as the first argument. Every constant below has a distinct
     * value, so no two holders build pools under the same name; keep new names distinct for the
     * same reason.
     */
    private static final String THREADPOOLNAME_SWC_COMMONASYNCTHREADPOOL = "swc-commonasyncthreadpool";
    private static final String THREADPOOLNAME_SWC_COMMONIMPORTTHREADPOOL = "swc-commonimportthreadpool";
    private static final String THREADPOOLNAME_SWC_COMMONEXPORTTHREADPOOL = "swc-commonexportthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_ACCRESULTEXPORTTHREADPOOL = "swc-hsas-accresultexportthreadpool";
    private static final String THREADPOOLNAME_SWC_MULTITHREADEDQUERYTHREADPOOL = "swc-multithreadedquerythreadpool";
    private static final String THREADPOOLNAME_SWC_HCDM_ASYNCPUSHTHREADPOOL = "swc-hcdm-asyncpushthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_PAYROLLTASKOPTHREADPOOL = "swc-hsas-payrolltaskopthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_CALTABLETRANSTHREADPOOL = "swc-hsas-caltabletransthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_HISDATAINTEGRATETHREADPOOL = "swc-hsas-hisdataintegratethreadpool";
    private static final String THREADPOOLNAME_SWC_HPDI_TASKCENTERCREATETHREADPOOL = "swc-hpdi-taskcentercreatethreadpool";
    private static final String THREADPOOLNAME_SWC_HPDI_TASKCENTEREXECUTETHREADPOOL = "swc-hpdi-taskcenterexecutethreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_CALPERSONQUERYTHREADPOOL = "swc-hsas-calpersonquerythreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_CALPERSONASYNCTHREADPOOL = "swc-hsas-calpersonasyncthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_CALPERSONMATCHTHREADPOOL = "swc-hsas-calpersonmatchthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_CALPERSONSAVETHREADPOOL = "swc-hsas-calpersonsavethreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_TAXPERSONRECORDTHREADPOOL = "swc-hsas-taxpersonrecordthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_TAXWITHHOLDDCLTHREADPOOL = "swc-hsas-taxwithholddclthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_TAXWITHHOLDEXPORTTHREADPOOL = "swc-hsas-taxwithholdexportthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_TAXPERSONRECORDEXPORTTHREADPOOL = "swc-hsas-taxpersonrecordexportthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_CALRESULTEXPORTTHREADPOOL = "swc-hsas-calresultexportthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_CALRESULTEXPORTNEWTHREADPOOL = "swc-hsas-calresultexportnewthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_CALRESULTTOTALTHREADPOOL = "swc-hsas-calresulttotalthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_BIZDATAEXPORTTHREADPOOL = "swc-hsas-bizdataexportthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_BIZDATARECORDQUERYTHREADPOOL = "swc-hsas-bizdatarecordquerythreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_ATTINTEGRATETHREADPOOL = "swc-hsas-attintegratethreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_AFTERCALASYNCTHREADPOOL = "swc-hsas-aftercalasyncthreadpool";
    /**
     * Unlike the other names, this one is used for a plain ExecutorService, not a ThreadPool.
     */
    private static final String THREADPOOLNAME_SWC_HSAS_FORMULACALTHREADPOOL = "swc-hsas-formulaCalthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_CALCANCELTHREADPOOL = "swc-hsas-calcancelthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_SERVERLESSCREATETHREADPOOL = "swc-hsas-serverlesscreatethreadpool";
    private static final String THREADPOOLNAME_SWC_PCS_COSTSETUPCALTHREADPOOL = "swc-pcs-costsetupcalthreadpool";
    private static final String THREADPOOLNAME_SWC_PCS_COSTSETUPSAVETHREADPOOL = "swc-pcs-costsetupsavethreadpool";
    private static final String THREADPOOLNAME_SWC_PCS_COSTSETUPQUERYTHREADPOOL = "swc-pcs-costsetupquerythreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_PAYSETTINGUPDATETHREADPOOL = "swc-hsas-paysettingupdatethreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_PAYDETAILCREATETHREADPOOL = "swc-hsas-paydetailcreatethreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_SALARYSLIPOPTHREADPOOL = "swc-hsas-salaryslipopthreadpool";
    private static final String THREADPOOLNAME_SWC_HPDI_BIZDATATRANSFERTHREADPOOL = "swc-hpdi-bizdatatransferthreadpool";
    private static final String THREADPOOLNAME_SWC_HPDI_BIZDATASYNCTHREADPOOL = "swc-hpdi-bizdatasyncthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_PERSONSYNCTHREADPOOL = "swc-hsas-personsyncthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_BANKCARDMATCHTHREADPOOL = "swc-hsas-bankcardmatchthreadpool";
    private static final String THREADPOOLNAME_SWC_COMMONPREPARETHREADPOOL = "swc-commonpreparethreadpool";
    private static final String THREADPOOLNAME_SWC_COMMONHANDDATATHREADPOOL = "swc-commonhanddatathreadpool";
    private static final String THREADPOOLNAME_SWC_IMPORTPREPARETHREADPOOL = "swc-importpreparethreadpool";
    private static final String THREADPOOLNAME_SWC_IMPORTHANDDATATHREADPOOL = "swc-importhanddatathreadpool";
    private static final String THREADPOOLNAME_SWC_EXPORTPREPARETHREADPOOL = "swc-exportpreparethreadpool";
    private static final String THREADPOOLNAME_SWC_EXPORTHANDDATATHREADPOOL = "swc-exporthanddatathreadpool";
    private static final String THREADPOOLNAME_SWC_PCS_COSTDETAILCALTHREADPOOL = "swc-pcs-costdetailcalthreadpool";
    private static final String THREADPOOLNAME_SWC_HSAS_SALARYFILEIMPORTTHREADPOOL = "swc-hsas-salaryfileimportthreadpool";

    /**
     * Runs the submit and execute forms against the common async pool. Only that pool's holder is
     * initialized by this run; every other pool is never created because no other getter is
     * called.
     */
    public static void main(String[] args) {
        ThreadPool threadPool = SWCThreadPoolFactory.getCommonAsyncThreadpool();
        // The four calls cover submit with a callable, execute with a runnable, and the
        // two-argument forms of each, which get null as the second argument. The lambdas return
        // null or do nothing, so the run exercises only submission.
        threadPool.submit(() -> {return null;});
        threadPool.execute(() -> {;});
        threadPool.submit(() -> {return null;}, null);
        threadPool.execute(() -> {;}, null);
    }

    /**
     * Returns the same instance on every call. The first call triggers initialization of the
     * holder below, which is when the pool is actually built.
     */
    public static ThreadPool getCommonAsyncThreadpool(){
        return CommonAsyncThreadpoolHolder.THREADPOOL;
    }

    /**
     * Holder for the common async pool. The enclosing class can be loaded and its other getters
     * used without ever creating this pool, because the JVM initializes a nested class only on
     * first access to its members.
     */
    private static class CommonAsyncThreadpoolHolder {
        /**
         * If pool creation throws here, the holder fails to initialize. The first getter call then
         * surfaces an ExceptionInInitializerError, and later calls get NoClassDefFoundError rather
         * than a retry.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_COMMONASYNCTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getCommonImportThreadpool(){
        return CommonImportThreadpoolHolder.THREADPOOL;
    }

    private static class CommonImportThreadpoolHolder {
        /**
         * Uses the larger constant, so the import pool is sized 8 against the 5 used by most other
         * pools.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_COMMONIMPORTTHREADPOOL, NTHREADS_IOBOUND);
    }

    public static ThreadPool getCommonExportThreadpool(){
        return CommonExportThreadpoolHolder.THREADPOOL;
    }

    /**
     * Independent of the common export pool that follows. Calling either getter leaves the other
     * pool uncreated.
     */
    public static ThreadPool getAccResultExportThreadpool(){
        return AccResultExportThreadpoolHolder.THREADPOOL;
    }

    private static class AccResultExportThreadpoolHolder {
        /**
         * Literal size of 2 rather than a shared constant, so it is unaffected by changes to
         * either constant.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_ACCRESULTEXPORTTHREADPOOL, 2);
    }

    /**
     * Declared after the accumulated-result holder, which makes no difference: the order of nested
     * classes in the source has no effect on when they are initialized.
     */
    private static class CommonExportThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_COMMONEXPORTTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getMultithreadedQueryThreadpool(){
        return MultithreadedQueryThreadpoolHolder.THREADPOOL;
    }

    private static class MultithreadedQueryThreadpoolHolder {
        /**
         * Sized with the larger constant, the same as the common import pool.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_MULTITHREADEDQUERYTHREADPOOL, NTHREADS_IOBOUND);
    }

    public static ThreadPool getAsyncPushThreadpool(){
        return AsyncPushThreadpoolHolder.THREADPOOL;
    }

    private static class AsyncPushThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HCDM_ASYNCPUSHTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getPayrolltaskOpThreadpool(){
        return PayrolltaskOpThreadpoolHolder.THREADPOOL;
    }

    private static class PayrolltaskOpThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_PAYROLLTASKOPTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getCalTableTransThreadpool(){
        return CalTableTransThreadpoolHolder.THREADPOOL;
    }

    private static class CalTableTransThreadpoolHolder {
        /**
         * Literal size of 1, the smallest in this class and tied to neither constant.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_CALTABLETRANSTHREADPOOL, 1);
    }

    public static ThreadPool getHisdataIntegrateThreadpool(){
        return HisdataIntegrateThreadpoolHolder.THREADPOOL;
    }

    private static class HisdataIntegrateThreadpoolHolder {
        /**
         * Literal size of 3, tied to neither constant.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_HISDATAINTEGRATETHREADPOOL, 3);
    }

    public static ThreadPool getTaskCenterCreateThreadPool(){
        return TaskCenterCreateThreadPoolHolder.THREADPOOL;
    }

    private static class TaskCenterCreateThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HPDI_TASKCENTERCREATETHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getTaskCenterExecuteThreadPool(){
        return TaskCenterExecuteThreadPoolHolder.THREADPOOL;
    }

    private static class TaskCenterExecuteThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HPDI_TASKCENTEREXECUTETHREADPOOL, NTHREADS_CPUBOUND);
    }

    /**
     * This getter and the next one differ only in spelling and case, but they return two separate
     * pools under two different names.
     */
    public static ThreadPool getCalpersonQueryThreadPool(){
        return CalpersonQueryThreadPoolHolder.THREADPOOL;
    }

    public static ThreadPool getCalPersonAsyncThreadPool(){
        return CalPersonAsyncThreadPoolHolder.THREADPOOL;
    }

    private static class CalpersonQueryThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_CALPERSONQUERYTHREADPOOL, NTHREADS_CPUBOUND);
    }

    private static class CalPersonAsyncThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_CALPERSONASYNCTHREADPOOL, NTHREADS_CPUBOUND);
    }

    /**
     * Shares the 5 size with the query, async and save pools for the same entity, but each is a
     * separate pool, so work in one never occupies threads of another.
     */
    public static ThreadPool getCalpersonMatchThreadPool(){
        return CalpersonMatchThreadPoolHolder.THREADPOOL;
    }

    private static class CalpersonMatchThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_CALPERSONMATCHTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getCalpersonSaveThreadPool(){
        return CalpersonSaveThreadPoolHolder.THREADPOOL;
    }

    /**
     * Despite the gen prefix, this getter behaves like every other getter here. It returns the one
     * cached pool and never builds a new pool per call.
     */
    public static ThreadPool genTaxPersonRecordThreadPool(){
        return GenTaxPersonRecordThreadPoolHolder.THREADPOOL;
    }

    public static ThreadPool getTaxWithholdDclThreadPool(){
        return TaxWithholdDclThreadPoolHolder.THREADPOOL;
    }

    public static ThreadPool getTaxWithholdExportThreadPool(){
        return TaxWithholdExportThreadPoolHolder.THREADPOOL;
    }

    public static ThreadPool getTaxPersonRecordExportThreadPool(){
        return TaxPersonRecordExportThreadPoolHolder.THREADPOOL;
    }

    /**
     * The holders for the save pool and the four tax pools sit together, apart from their getters
     * above. Each is still initialized only when its own getter is first called.
     */
    private static class CalpersonSaveThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_CALPERSONSAVETHREADPOOL, NTHREADS_CPUBOUND);
    }

    private static class GenTaxPersonRecordThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_TAXPERSONRECORDTHREADPOOL, NTHREADS_CPUBOUND);
    }

    private static class TaxWithholdDclThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_TAXWITHHOLDDCLTHREADPOOL, NTHREADS_CPUBOUND);
    }

    private static class TaxWithholdExportThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_TAXWITHHOLDEXPORTTHREADPOOL, NTHREADS_CPUBOUND);
    }

    private static class TaxPersonRecordExportThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_TAXPERSONRECORDEXPORTTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getCalresultExportThreadpool(){
        return CalresultExportThreadpoolHolder.THREADPOOL;
    }

    /**
     * Separate from the pool returned by getCalresultExportNewThreadpool. The two differ in name
     * and in size, 5 here against 3 there.
     */
    private static class CalresultExportThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_CALRESULTEXPORTTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getCalresultExportNewThreadpool(){
        return CalresultExportNewThreadpoolHolder.THREADPOOL;
    }

    private static class CalresultExportNewThreadpoolHolder {
        /**
         * Literal size of 3, tied to neither constant.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_CALRESULTEXPORTNEWTHREADPOOL, 3);
    }

    public static ThreadPool getCalresultTotalThreadpool(){
        return CalresultTotalThreadpoolHolder.THREADPOOL;
    }

    private static class CalresultTotalThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_CALRESULTTOTALTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getBizdataExportThreadpool(){
        return BizdataExportThreadpoolHolder.THREADPOOL;
    }

    private static class BizdataExportThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_BIZDATAEXPORTTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getBizdataRecordQueryThreadpool(){
        return BizdataRecordQueryThreadpoolHolder.THREADPOOL;
    }

    private static class BizdataRecordQueryThreadpoolHolder {
        /**
         * Literal size of 2, tied to neither constant.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_BIZDATARECORDQUERYTHREADPOOL, 2);
    }

    public static ThreadPool getAttIntegrateThreadPool(){
        return AttIntegrateThreadPoolHolder.THREADPOOL;
    }

    private static class AttIntegrateThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_ATTINTEGRATETHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getAftercalAsyncThreadpool(){
        return AftercalAsyncThreadpoolHolder.THREADPOOL;
    }

    private static class AftercalAsyncThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_AFTERCALASYNCTHREADPOOL, NTHREADS_CPUBOUND);
    }

    /**
     * The only getter typed as java.util.concurrent.ExecutorService, so callers use the standard
     * submit, invokeAll and shutdown API rather than ThreadPool's methods. Switching it to
     * ThreadPool would break every caller that relies on ExecutorService.
     */
    public static ExecutorService getFormulaCalThreadpool(){
        return FormulaCalThreadpoolHolder.THREADPOOL;
    }

    private static class FormulaCalThreadpoolHolder {
        /**
         * Built with ThreadPools.newExecutorService instead of newFixedThreadPool, but with the
         * same name-plus-size arguments and the CPU-bound constant. It is held once in the same
         * lazy holder form as the others.
         */
        private static final ExecutorService THREADPOOL = ThreadPools.newExecutorService(THREADPOOLNAME_SWC_HSAS_FORMULACALTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getCalCancelThreadpool(){
        return CalCancelThreadpoolHolder.THREADPOOL;
    }

    private static class CalCancelThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_CALCANCELTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getServerlessCreateThreadpool(){
        return ServerlessCreateThreadpoolHolder.THREADPOOL;
    }

    private static class ServerlessCreateThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_SERVERLESSCREATETHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getCostsetupCalThreadpool(){
        return CostsetupCalThreadpoolHolder.THREADPOOL;
    }

    private static class CostsetupCalThreadpoolHolder {
        /**
         * Literal size of 2. The save pool below and the cost-detail pool use the same literal,
         * and none of the three references a constant.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_PCS_COSTSETUPCALTHREADPOOL, 2);
    }

    public static ThreadPool getCostsetupSaveThreadpool(){
        return CostsetupSaveThreadpoolHolder.THREADPOOL;
    }

    private static class CostsetupSaveThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_PCS_COSTSETUPSAVETHREADPOOL, 2);
    }

    public static ThreadPool getCostsetupQueryThreadpool(){
        return CostsetupQueryThreadpoolHolder.THREADPOOL;
    }

    private static class CostsetupQueryThreadpoolHolder {
        /**
         * Literal 8, equal to NTHREADS_IOBOUND in value but not linked to it, so the two can drift
         * apart if only one is edited.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_PCS_COSTSETUPQUERYTHREADPOOL, 8);
    }

    public static ThreadPool getPaysettingUpdateThreadpool(){
        return PaysettingUpdateThreadpoolHolder.THREADPOOL;
    }

    /**
     * Nothing in this class shuts down or replaces any pool, including this one. Once built, each
     * static final pool stays referenced by its holder until the class is unloaded.
     */
    private static class PaysettingUpdateThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_PAYSETTINGUPDATETHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getPaydetailCreateThreadpool(){
        return PaydetailCreateThreadpoolHolder.THREADPOOL;
    }

    private static class PaydetailCreateThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_PAYDETAILCREATETHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getSalarySlipOpThreadpool(){
        return SalarySlipOpThreadpoolHolder.THREADPOOL;
    }

    private static class SalarySlipOpThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_SALARYSLIPOPTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getBizdataTransferThreadpool(){
        return BizdataTransferThreadpoolHolder.THREADPOOL;
    }

    /**
     * The transfer pool and the sync pool below have the same size but separate names and
     * instances.
     */
    private static class BizdataTransferThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HPDI_BIZDATATRANSFERTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getBizdataSyncThreadpool(){
        return BizdataSyncThreadpoolHolder.THREADPOOL;
    }

    private static class BizdataSyncThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HPDI_BIZDATASYNCTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getPersonSyncThreadpool(){
        return PersonSyncThreadpoolHolder.THREADPOOL;
    }

    private static class PersonSyncThreadpoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_PERSONSYNCTHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getBankcardMatchThreadPool(){
        return BankcardMatchThreadPoolHolder.THREADPOOL;
    }

    private static class BankcardMatchThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_BANKCARDMATCHTHREADPOOL, NTHREADS_CPUBOUND);
    }

    /**
     * The common, import and export families each have a prepare pool and a hand-data pool. They
     * are six independent instances, all sized with the CPU-bound constant.
     */
    public static ThreadPool getCommonPrepareThreadPool(){
        return CommonPrepareThreadPoolHolder.THREADPOOL;
    }

    private static class CommonPrepareThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_COMMONPREPARETHREADPOOL, NTHREADS_CPUBOUND);
    }


    public static ThreadPool getCommonHanddataThreadPool(){
        return CommonHanddataThreadPoolHolder.THREADPOOL;
    }

    /**
     * The holders from here on are declared before their getters, unlike most of the earlier
     * pairs. This changes nothing, since only the getter's first access starts initialization.
     */
    private static class CommonHanddataThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_COMMONHANDDATATHREADPOOL, NTHREADS_CPUBOUND);
    }

    /**
     * Independent of the common prepare pool above, even though both take the same size. Import
     * work submitted here never competes for that pool's threads.
     */
    private static class ImportPrepareThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_IMPORTPREPARETHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getImportPrepareThreadPool(){
        return ImportPrepareThreadPoolHolder.THREADPOOL;
    }

    private static class ImportHanddataThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_IMPORTHANDDATATHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getImportHanddataThreadPool(){
        return ImportHanddataThreadPoolHolder.THREADPOOL;
    }

    /**
     * The export prepare and hand-data pools are separate from each other and from
     * getCommonExportThreadpool's pool, with three names and three instances.
     */
    private static class ExportPrepareThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_EXPORTPREPARETHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getExportPrepareThreadPool(){
        return ExportPrepareThreadPoolHolder.THREADPOOL;
    }

    private static class ExportHanddataThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_EXPORTHANDDATATHREADPOOL, NTHREADS_CPUBOUND);
    }

    public static ThreadPool getExportHanddataThreadPool(){
        return ExportHanddataThreadPoolHolder.THREADPOOL;
    }

    private static class CostdetailCalThreadpoolHolder {
        /**
         * Literal size of 2, matching the cost-setup calculation and save pools without sharing a
         * constant with them.
         */
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_PCS_COSTDETAILCALTHREADPOOL, 2);
    }

    public static ThreadPool getCostdetailCalThreadpool(){
        return CostdetailCalThreadpoolHolder.THREADPOOL;
    }

    /**
     * Last holder in the class. It follows the same pattern as every other one: a distinct name,
     * the CPU-bound size, and creation deferred until the getter below is first called.
     */
    private static class SalaryfileImportThreadPoolHolder {
        private static final ThreadPool THREADPOOL = ThreadPools.newFixedThreadPool(THREADPOOLNAME_SWC_HSAS_SALARYFILEIMPORTTHREADPOOL, NTHREADS_CPUBOUND);
    }

    /**
     * Returns the single cached salary-file import pool, creating it on the first call.
     */
    public static ThreadPool getSalaryfileImportThreadPool(){
        return SalaryfileImportThreadPoolHolder.THREADPOOL;
    }

}
