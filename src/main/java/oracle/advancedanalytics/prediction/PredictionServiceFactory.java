/*
 * Hands out one shared factory, created eagerly in a static field, whose getPredictionService
 * builds a new OREPredictionService on every call.
 */
package oracle.advancedanalytics.prediction;

import oracle.advancedanalytics.prediction.ore.OREPredictionService;

public class PredictionServiceFactory 
{
    private PredictionServiceFactory()
    {
        
    }
    
    public static PredictionServiceFactory getInstance()
    {
        return s_instance;
    }
    
    public PredictionService getPredictionService()
    {
        return new OREPredictionService();
    }
    
    private static PredictionServiceFactory s_instance = new PredictionServiceFactory();
}
