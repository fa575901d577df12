/*
 * Deletes chosen passengers from the saved list, reusing the parent's request that loads the
 * passenger page. processResponse finds each passenger's row index in the parsed list and posts
 * one delete click per passenger; it always returns null, and an empty list sends nothing.
 */
package ru.dordevia.bytrain.v2.provider.by.task;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.data.Passenger;

public class RemovePassengersTask extends PassengersTask
{
    private List<Passenger> removingPassengers;

    public RemovePassengersTask(List<Passenger> removingPassengers)
    {
        this.removingPassengers = removingPassengers;
    }

    @Override
    protected List<Passenger> processResponse(Document document) throws Exception
    {
        if (!removingPassengers.isEmpty())
        {
            Element elForm = document.body().getElementById(VIEW_FORM);
            List<Passenger> passengers = super.processResponse(document);

            for (Passenger removingPassenger : removingPassengers)
            {
                // indexOf relies on Passenger.equals; removing the entry after each post shifts
                // later indices down, so they count only the rows not yet removed.
                removePassenger(elForm, passengers.indexOf(removingPassenger));
                passengers.remove(removingPassenger);
            }
        }

        return null;
    }

    public void removePassenger(Element elForm, int rowIndex) throws Exception
    {
        // A passenger not found gives -1 and is skipped without a request.
        if (rowIndex != -1)
        {
            Elements hiddenElems = elForm.select("input[type=hidden]");
            resetData();
            putData(hiddenElems);
            // The x and y pair is what a click on that row's image button would post.
            putData(VIEW_FORM_PASSENGERS + ':' + rowIndex + ":btn.x", "3");
            putData(VIEW_FORM_PASSENGERS + ':' + rowIndex + ":btn.y", "4");
            putData(VIEW_FORM + ":selid1", rowIndex + "");

            Jsoup.connect("https://poezd.rw.by" + elForm.attr("action")).data(getDataRequest())
                    .timeout(9000).cookies(cookies).post();
        }
    }

    @Override
    protected String getError()
    {
        return getString(R.string.error_deleting_passenger);
    }
}
