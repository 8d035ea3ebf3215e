/*
 * Checks how DrawPath parses and normalises colours and how it scales points from a remote canvas
 * to the local canvas size held in DrawPath.Param. It also checks which colour and width
 * WhiteBoardService.makeDrawPath picks for an agent and for a user.
 */
package com.syrorix.framework;

import android.graphics.Color;
import android.graphics.PointF;

import com.syrorix.framework.config.CompanyConfig;
import com.syrorix.framework.model.DrawPath;
import com.syrorix.framework.service.WhiteBoardService;
import com.syrorix.framework.socket.SocketIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The colour, scaling and palette rules that the whiteboard's drawing rests on. */
@RunWith(RobolectricTestRunner.class)
public class DrawPathTest {
    @Test
    public void parsesColoursScalesPointsAndPicksThePaletteByRole() {
        DrawPath path = new DrawPath();
        path.setColorString("rgb(10, 20, 30)");
        // Spaces inside rgb() are dropped when the colour string is read back.
        assertEquals("rgb(10,20,30)", path.colorString());
        path.setColorString("#80ff5722");
        // An eight-digit hex with a leading alpha byte: color() yields the opaque rgb of the last
        // six digits, so the alpha byte does not show.
        assertEquals(Color.rgb(255, 87, 34), path.color());

        // Param is a shared singleton, so this local size stays set for any later code in the same
        // process.
        DrawPath.Param.INSTANCE.getMyCanvasSize().set(500, 400);
        path.setLocation(200.0, 100.0, 1000.0, 800.0); // from a canvas twice the size of ours
        // Each call moves the previous point to B and stores the new one as A, scaled by 500/1000
        // and 400/800: 200,100 gives B (100,50) and 400,300 gives A (200,150).
        path.setLocation(400.0, 300.0, 1000.0, 800.0);
        assertEquals(new PointF(100, 50), path.getBLocation());
        assertEquals(new PointF(200, 150), path.getALocation());

        FaceHubConfig config = FaceHubConfig.build("me", "you");
        config.getCompanyConfig().setAgentPalette(new CompanyConfig.Palette("rgb(63,81,181)", 5));
        FaceHubSetting setting = new FaceHubSetting();
        setting.getServiceServer().setHost("trial.videochat.example");
        WhiteBoardService service = new WhiteBoardService(new SocketIO(config, setting), config);
        assertEquals(3, service.makeDrawPath().getLineWidth()); // no palette for users: a random colour, 3 wide
        // Only the agent flag switches to the company's agent palette, taking its colour and its
        // width of 5.
        config.setAgent(true);
        DrawPath agent = service.makeDrawPath();
        assertEquals("rgb(63,81,181) 5", agent.colorString() + " " + agent.getLineWidth());
    }
}
