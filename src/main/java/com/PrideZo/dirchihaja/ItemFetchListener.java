package com.PrideZo.dirchihaja;

/**
 * Passes results for one track back to the activity; only not found and I/O errors keep their
 * message.
 */
final class ItemFetchListener implements Fetcher.FetchListener
{
   final AudioItem item;
   final Audioplayer_1580669452_201f9f7666 outer;
   
   ItemFetchListener(Audioplayer_1580669452_201f9f7666 activity, AudioItem trackItem)
   {
      outer = activity;
      item = trackItem;
   }
   
   @Override
   public final void onFetched(FetchResult fetchResult)
   { outer.handleFetchResult(item, fetchResult); }

   @Override
   public final void onFetchError(String path, int code) {
      // Other codes are dropped without a trace, and the stored message is not cleared here.
      if (code == Fetcher.ERROR_NOT_FOUND || code == Fetcher.ERROR_IO) {
         outer.fetchErrorMessage = path;
      }
   }
}
